/*
 * Starts the app the way the launcher would: it resolves the package's launch intent and drives
 * MainActivity through its start-up with Robolectric. Other tests reuse this. The file also holds
 * a depth-first search for the first view of a given type in a view tree.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the app as the launcher would and returns its main screen. */
    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        // setup() carries the activity through create, start, resume and visible, so the returned
        // screen has its layout inflated and attached.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherIntentStartsApplicationAndMainScreen() {
        MainActivity activity = launch();
        // The application object must be the app's own class, so process-wide start-up code has
        // run.
        assertTrue(activity.getApplication() instanceof AppContour);
        assertNotNull(AppContour.getInstance());
        assertNotNull(activity.findViewById(R.id.main_container));
    }

    /** The first view of the type in the tree under view, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The root is tested first. A ViewGroup that matches the type is therefore returned
        // itself, even when some of its children would match too.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached for a leaf of another type, or a group in which no child's subtree matches.
        return null;
    }
}
