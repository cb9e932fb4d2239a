/*
 * Renders the launched main screen into a 1080x1920 bitmap and writes it out as a PNG, so the
 * first screen can be inspected without a device.
 */
package com.soltetix.contour;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: opens the app from its launcher intent and saves the screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The decor view is measured and laid out by hand at the bitmap's size, and the native
        // graphics mode lets draw produce real pixels.
        View root = AppStartTest.launch().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen system property picks the output path; without it, the file goes to
        // target/screen.png.
        String out = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen saved to " + out);
    }
}
