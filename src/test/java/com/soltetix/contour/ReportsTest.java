/*
 * Exercises the report screens: readings are saved through MainActivity's framework bridge,
 * exported as CSV and opened in FileViewActivity, whose table and share action are then checked. A
 * PDF page view is also pinched to test its zoom limit. openCsvReport is the shared setup for the
 * first two tests, and each test starts from a fresh launch, so the stored readings are only the
 * ones it writes. The pinch helper builds two-finger events centred on the view, so the zoom test
 * needs no real input.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltetix.contour.reportview.FileViewActivity;
import com.soltetix.contour.reportview.ZoomableImageView;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.TextRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Kept as text because the CSV and the table must show these exact strings, with no decimal
     * part, while the save path receives them as floats.
     */
    private static final String[] LEVELS = {"95", "123", "160", "210"};

    /** Stores four readings, has MainActivity export them and opens the viewer it starts. */
    private FileViewActivity openCsvReport() throws Exception {
        MainActivity main = AppStartTest.launch();
        for (int i = 0; i < LEVELS.length; i++) {
            EventSet event = new EventSet();
            event.setRecordType(-1);
            // The readings sit on consecutive days at 08:30, and the tests expect them back in
            // this order, numbered 1 to 4.
            event.setTimeMillis(new GregorianCalendar(2024, 4, i + 1, 8, 30).getTimeInMillis());
            GlucoseRecord glucose = new GlucoseRecord();
            glucose.setGlucose(Float.parseFloat(LEVELS[i]));
            event.addItem(glucose);
            main.writeToFramework("save-record", event.buildRecordString(1));
            // The second reading is saved twice more, with a meal mark and a note added. The CSV
            // still has one line per reading, so these saves change row 2 rather than add rows.
            if (i == 1) {
                LocaleContextActivity mealMark = new LocaleContextActivity();
                mealMark.setIndices(1, 0);
                event.addItem(mealMark);
                TextRecord note = new TextRecord();
                note.setText("after a walk");
                event.addItem(note);
                main.writeToFramework("save-record", event.buildRecordString(3));
                main.writeToFramework("save-record", event.buildRecordString(4));
            }
        }
        // The exported file's path travels in the filename extra of the started intent, which the
        // tests read back.
        main.showCsvReport("Reports");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
    }


    @Test
    public void csvReportHoldsStoredReadingsAndViewerShowsThemAsTable() throws Exception {
        FileViewActivity viewer = openCsvReport();

        List<String> lines = Files.readAllLines(
                new File(viewer.getIntent().getStringExtra("filename")).toPath(), StandardCharsets.UTF_8);
        // One header line plus one line per reading.
        assertEquals(1 + LEVELS.length, lines.size());
        TableLayout table = AppStartTest.find(viewer.findViewById(R.id.fileview), TableLayout.class);
        assertEquals(1 + LEVELS.length, table.getChildCount());
        assertEquals("#", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        for (int i = 0; i < LEVELS.length; i++) {
            // Each data line starts with its quoted 1-based number, and the level appears as a
            // whole quoted field, so 95 must not come out as 95.0.
            assertTrue(lines.get(i + 1), lines.get(i + 1).startsWith("\"" + (i + 1) + "\","));
            assertTrue(lines.get(i + 1), lines.get(i + 1).contains(",\"" + LEVELS[i] + "\","));
            TableRow row = (TableRow) table.getChildAt(i + 1);
            // Column 2 of the table holds the level.
            assertEquals(LEVELS[i], ((TextView) row.getChildAt(2)).getText().toString());
        }
        // Row 2 is the second reading, the one saved with the meal mark (indices 1, 0) and the
        // note; column 3 shows the before-meal label and column 5 the note.
        TableRow withItems = (TableRow) table.getChildAt(2);
        assertEquals(viewer.getString(R.string.comm_beforemealbtn), ((TextView) withItems.getChildAt(3)).getText());
        assertEquals("after a walk", ((TextView) withItems.getChildAt(5)).getText());
    }

    @Test
    public void shareOpensChooserWithContentUriAndReceiverRecordsPickedApp() throws Exception {
        FileViewActivity viewer = openCsvReport();
        // The share icon starts a chooser for result, and the chooser wraps a send intent.
        viewer.findViewById(R.id.uploadicon).performClick();

        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI under the app's provider authority, and reading it through
        // the resolver yields exactly the bytes of the exported file.
        assertEquals("com.soltetix.contour.provider", uri.getAuthority());
        File file = new File(viewer.getIntent().getStringExtra("filename"));
        InputStream in = viewer.getContentResolver().openInputStream(uri);
        assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());

        // The chooser reports the picked app through its callback (on SDK 35 under the chooser-result key).
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending through the callback delivers a chosen component the way the chooser would; the
        // component is in the app's own package, with class name Mail.
        callback.sendIntent(viewer, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(viewer.getPackageName(), "Mail")), null, null);
        // Idling runs the receiver that the sender targets.
        ShadowLooper.idleMainLooper();
        // The receiver records it through the app's bridge in the core's user events.
        JSONObject event = new JSONArray(viewer.getSharedPreferences("middleware_data", 0)
                .getString("userEvents", "[]")).getJSONObject(0);
        // The event names the CSV file, and its detail is the app's name rather than the Mail
        // class name.
        assertEquals("Raw Data File (CSV)", event.getString("EventName"));
        assertEquals(viewer.getString(R.string.app_name), event.getString("EventDetail"));
    }

    @Test
    public void pdfPageZoomsFromFitUpToFourTimes() {
        // The layout's root is the ZoomableImageView; the launched activity supplies the context
        // for inflation.
        ZoomableImageView page = (ZoomableImageView) LayoutInflater.from(AppStartTest.launch())
                .inflate(R.layout.fragment_pdf_file, null);
        page.setImageBitmap(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 200, 300);
        // A 400x600 bitmap fitted into 200x300 starts at scale 0.5.
        assertEquals(0.5f, scale(page), 0.001f);

        // A second finger comes down and the two spread from 200 to 1000 px apart: beyond the 4x limit.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 150, 0));
        // Pointer-down for index 1: the pointer index goes in the action's upper bits, shifted by
        // 8.
        page.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 60));
        for (int spread = 100; spread <= 500; spread += 100) {
            page.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, spread));
        }
        // Four times the fit scale of 0.5 is 2, so the gesture is capped there even though the
        // fingers end much wider apart.
        assertEquals(2f, scale(page), 0.001f);
    }

    /**
     * Two pointers, ids 0 and 1, lie on y 150, each halfSpread away from x 100; a halfSpread of
     * 100 places them at 0 and 200.
     */
    private static MotionEvent pinch(long downTime, int action, float halfSpread) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            at[i].x = 100 + (i == 0 ? -halfSpread : halfSpread);
            at[i].y = 150;
        }
        // Event time grows with the spread, so each move comes later than the last: a halfSpread
        // of 60 is 600 ms after down, and 500 is 5000 ms after down.
        long time = downTime + (long) halfSpread * 10;
        return MotionEvent.obtain(downTime, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads the X scale from the view's image matrix.
     */
    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
