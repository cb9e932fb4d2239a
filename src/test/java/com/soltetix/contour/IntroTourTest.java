/*
 * Walks the intro tour over the readings screen with its continue button, checking which step
 * views are visible, the requested orientation, and the progress saved under "NativeIntroTour_"
 * plus the cloud user id. The first test expects progress "0" after the first step and "1" once a
 * reading exists. A second launch resumes at the reading steps, and finishing saves "2", hides the
 * tour and frees the orientation. The second test leaves from the meter offer to pair, which hides
 * the tour with progress "3", and a pause and resume bring the offer back.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import app.model.EventSet;
import app.model.GlucoseRecord;

/** The intro tour over the readings screen, its progress kept under the user's key. */
@RunWith(RobolectricTestRunner.class)
public class IntroTourTest {

    /**
     * Returns the raw visibility: 0 is View.VISIBLE and 8 is View.GONE.
     */
    private static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    static void next(MainActivity main) {
        main.findViewById(R.id.it_b01).performClick();
        // Idling runs the step changes that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String progress(MainActivity main) {
        return main.GetAppSetting("NativeIntroTour_" + main.GetCloudUserId());
    }

    @Test
    public void firstStartShowsTheTourAndASecondStartGoesOnWhereItStopped() {
        MainActivity main = AppStartTest.launch();
        assertEquals(0, shown(main, R.id.introtour));
        assertEquals(0, shown(main, R.id.it40));
        // The tour locks portrait while it is shown; once it is finished, the orientation is
        // SENSOR again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(main.getString(R.string.comm_continuebtn), ((TextView) main.findViewById(R.id.it_b01)).getText().toString());
        next(main);
        assertEquals(0, shown(main, R.id.it41_text));
        assertEquals("0", progress(main));
        next(main);
        assertEquals(0, shown(main, R.id.it42_text));
        next(main);
        // the offer to pair a meter; later: the core's offer, then on to the app
        assertEquals(0, shown(main, R.id.it_47));
        next(main);
        assertEquals(main.getString(R.string.IntroTourHeader),
                ((TextView) main.findViewById(R.id.it47_title)).getText().toString());
        // A reading saved an hour ago makes the next step take the path for a user with readings.
        EventSet event = new EventSet();
        event.setRecordType(-1);
        event.setTimeMillis(Calendar.getInstance().getTimeInMillis() - 3600000);
        GlucoseRecord glucose = new GlucoseRecord();
        glucose.setGlucose(120);
        event.addItem(glucose);
        main.writeToFramework("save-record", event.buildRecordString(1));
        next(main);
        assertEquals("1", progress(main));
        // with a reading: the pill and the chart
        assertEquals(0, shown(main, R.id.it44_text));

        MainActivity again = AppStartTest.launch();
        assertEquals(0, shown(again, R.id.introtour));
        // it40 is gone on the second launch because the tour resumes past its first step.
        assertEquals(8, shown(again, R.id.it40));
        assertEquals(0, shown(again, R.id.it44_text));
        next(again);
        assertEquals(0, shown(again, R.id.it45_text));
        next(again);
        next(again);
        assertEquals("2", progress(again));
        // Progress "2" means the tour is finished, and the tour view is hidden.
        assertEquals(8, shown(again, R.id.introtour));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, again.getRequestedOrientation());

        // A third launch must not show the tour again.
        assertEquals(8, shown(AppStartTest.launch(), R.id.introtour));
    }

    @Test
    public void pairingFromTheTourComesBackToItsOffer() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        next(main);
        next(main);
        next(main);
        // Tapping it_b47 from the meter offer is expected to hide the tour and save progress "3".
        main.findViewById(R.id.it_b47).performClick();
        assertEquals(8, shown(main, R.id.introtour));
        assertEquals("3", progress(main));

        // back from the meter's page
        screen.pause().resume();
        assertEquals(0, shown(main, R.id.introtour));
        assertEquals(0, shown(main, R.id.it_47));
        assertEquals(main.getString(R.string.IntroTourHeader),
                ((TextView) main.findViewById(R.id.it47_title)).getText().toString());
    }
}
