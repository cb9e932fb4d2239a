/*
 * Drives the readings list and the side menu on a 360×800 dp screen. startWithReadings marks the
 * EULA accepted and the intro tour done, writes three glucose readings through NativeBridge
 * (yesterday and twice today, the last with a note and carbs) and restarts, so the list is built
 * from stored data. The helpers find the ListView inside list_container, collect visible text
 * views with a given id from the rows on screen, and send real touch events through the decor view
 * so that the rows' own gesture handling runs. The tests cover day headers and averages, a note
 * tap opening the edit screen, a hidden pending-sync dose, long-press delete, a live insert and
 * the drawer.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.soltetix.contour.editview.EditviewActivity;

import app.model.EventSet;
import app.model.NativeBridge;
import app.model.UnitValueRecord;
import app.util.AboutDialog;

/** The readings screen (logbook rows, delete of a manual reading) and the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LogbookTest {

    /** Stores a reading of yesterday and two of today (the last with a note and carbs), then starts the app. */
    static MainActivity startWithReadings() throws Exception {
        // commit() writes synchronously, so these values are in place before the restart reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit()
                .putBoolean("eulaPPAccepted", true).putString("imbInfoCache", "2;0").commit();
        NativeBridge core = DiaryStoreTest.restart();
        core.setAppSetting("bgunits", "0");
        // the intro tour, shown over the screen on first start, is done
        core.setAppSetting("NativeIntroTour_" + core.GetCloudUserId(), "2");
        core.writeToFramework("save-record", "1;" + day(-1, "07:15") + ";1;95.0;0");
        core.writeToFramework("save-record", "1;" + day(0, "06:30") + ";1;180.0;0");
        String noted = day(0, "08:45");
        core.writeToFramework("save-record", "1;" + noted + ";1;120.0;0");
        // Records that share the time noted attach the note and the carbs to the event of the 120
        // reading.
        core.writeToFramework("save-record", "0;" + noted + ";4;<<UTSTART>>after a run<<UTEND>>");
        core.writeToFramework("save-record", "0;" + noted + ";6;<<UTSTART>>Bread<<UTEND>>@15.0@2.0;0;30.0");
        // The second restart builds the list from storage after all the writes.
        DiaryStoreTest.restart();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity that DataManager holds as its context is the main screen the restart
        // launched.
        return (MainActivity) DataManager.getInstance().getContext();
    }

    static String day(int offset, String time) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        // Locale.US keeps the digits ASCII whatever the default locale is. The result has the form
        // yyyy-MM-dd HH:mm:00, so "07:15" becomes "... 07:15:00".
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()) + " " + time + ":00";
    }

    static ListView list(Activity activity) {
        // The list is expected to be the first child of list_container.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.list_container)).getChildAt(0);
    }

    /** The list's rows on screen with the given view id. */
    static List<TextView> shown(Activity activity, int id) {
        ListView list = list(activity);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that are laid out are children of the ListView, so rows scrolled off
            // screen are not collected.
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                views.add((TextView) view);
            }
        }
        return views;
    }

    static int noReadingsRows(Activity activity) {
        ListView list = list(activity);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The empty-state row is itself a TextView holding the lists_noreadings text.
            rows += row instanceof TextView && ((TextView) row).getText().toString()
                    .equals(activity.getString(R.string.lists_noreadings)) ? 1 : 0;
        }
        return rows;
    }

    static String texts(List<TextView> views) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            // Joins the texts with "|", so readings 95, 180 and 120 give "95|180|120".
            text.append(text.length() > 0 ? "|" : "").append(view.getText());
        }
        return text.toString();
    }

    /** A finger down at x (pixels from the view's left), held for holdMs, then up. */
    static void touch(Activity activity, View view, int x, long holdMs) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch is at the view's vertical middle, in window coordinates; x is an offset from
        // its left edge.
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, y, 0));
        if (holdMs > 0) {
            // A move at the same point, holdMs later, makes the gesture last long enough to count
            // as a long press. The up event follows 50 ms after that.
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_MOVE, at[0] + x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs + 50, MotionEvent.ACTION_UP, at[0] + x, y, 0));
        // Runs the callbacks the gesture posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View rowOf(Activity activity, String reading) {
        for (TextView view : shown(activity, R.id.reading)) {
            if (view.getText().toString().equals(reading)) {
                // The row is expected to be the reading text's grandparent.
                return (View) view.getParent().getParent();
            }
        }
        throw new AssertionError("no row " + reading);
    }

    @Test
    public void startsOnTheLogbookAndANoteTapOpensTheEntryScreen() throws Exception {
        MainActivity activity = startWithReadings();
        DataManager data = DataManager.getInstance();
        // Two day headers, yesterday then today, matching the dates of events 0 and 1. Today's
        // header starts with the "today" string.
        assertEquals(data.getEventDate(0) + "|" + data.getEventDate(1), texts(shown(activity, R.id.listTitle)));
        assertTrue(data.getEventDate(1).startsWith(activity.getString(R.string.comm_modaldaytodayhdr)));
        assertEquals("95|180|120", texts(shown(activity, R.id.reading)));
        assertEquals("3", texts(shown(activity, R.id.num_reading)));
        // The average of 95, 180 and 120 is 395 / 3 = 131.67, which is shown rounded as 132.
        assertEquals("132", texts(shown(activity, R.id.avg_value)));

        View line = rowOf(activity, "120");
        // A short tap on the row opens its details, where the note view sits beside the row in its
        // parent.
        touch(activity, line, 20, 0);
        View note = ((View) line.getParent()).findViewById(R.id.l_d_note);
        assertEquals("after a run", ((TextView) note.findViewById(R.id.d_note_label)).getText().toString());
        touch(activity, note, 10, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditviewActivity.class.getName(), started.getComponent().getClassName());
        // Index 2 is the third event, the 120 reading, and EventType 4 is the note type used when
        // saving.
        assertEquals(2, started.getIntExtra("index", -1));
        assertEquals(4, started.getIntExtra("EventType", -1));
    }

    /** A reading with four insulin doses, the first pending sync (deleted), shows the other three in its row. */
    @Test
    public void aDeletedInsulinDoseLeavesTheRowShowingTheNextThree() throws Exception {
        MainActivity activity = startWithReadings();
        // Event 2 is the 120 reading.
        EventSet event = DataManager.getInstance().getEvent(2);
        for (String name : new String[]{"A", "B", "C", "D"}) {
            UnitValueRecord dose = new UnitValueRecord();
            dose.setAll(name, 2f, "U", false, 2f);
            event.addItem(dose);
        }
        // Item type 7, index 0 is dose A, the first one added. Marking it pending sync should
        // leave B, C and D in the three label slots.
        event.getItem(7, 0).markPendingSync();
        ((BaseAdapter) list(activity).getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        View details = (View) rowOf(activity, "120").getParent();
        assertEquals("B|C|D", ((TextView) details.findViewById(R.id.d_insulin_label0)).getText() + "|"
                + ((TextView) details.findViewById(R.id.d_insulin_label1)).getText() + "|"
                + ((TextView) details.findViewById(R.id.d_insulin_label2)).getText());
    }

    @Test
    public void longPressDeletesTheManualReadingAndKeepsDontShowAgain() throws Exception {
        MainActivity activity = startWithReadings();
        String id = DataManager.getInstance().getEvent(2).getManualReading();
        View line = rowOf(activity, "120");
        // A 700 ms long press, then a tap 10 px from the row's right edge, where the delete
        // control is expected after the long press.
        touch(activity, line, 20, 700);
        touch(activity, line, line.getWidth() - 10, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ticks "don't show again" before confirming. The restart below checks that the setting
        // was stored.
        dialog.findViewById(R.id.do_not_show_btn).performClick();
        dialog.findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("95|180", texts(shown(activity, R.id.reading)));
        assertEquals(2, DataManager.getInstance().getEventCount());
        NativeBridge core = DiaryStoreTest.restart();
        assertEquals(2, DataManager.getInstance().getEventCount());
        // After the restart, event 1 is the 180 reading, and its id must differ from that of the
        // deleted reading.
        assertFalse(id.equals(DataManager.getInstance().getEvent(1).getManualReading()));
        assertTrue(core.getAppSetting("HideDelManualReadingAlert"));
    }

    @Test
    public void aReadingSavedWhileTheLogbookIsShownReplacesTheNoReadingsRow() throws Exception {
        NativeBridge core = DiaryStoreTest.restart();
        MainActivity activity = (MainActivity) DataManager.getInstance().getContext();
        shadowOf(Looper.getMainLooper()).idle();
        // With no readings stored, the list shows exactly one empty-state row.
        assertEquals(1, noReadingsRows(activity));
        // Saved while the screen is shown; idling lets the list update in place.
        core.writeToFramework("save-record", "1;" + day(0, "07:00") + ";1;101.0;0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("101", texts(shown(activity, R.id.reading)));
        assertEquals(0, noReadingsRows(activity));
    }

    @Test
    public void sideMenuShowsItsRowsAndAboutOpensTheAboutDialog() throws Exception {
        MainActivity activity = startWithReadings();
        activity.findViewById(R.id.ic_menu).performClick();
        // the drawer slides while the screen is drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ListView menu = activity.findViewById(R.id.menu_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.lblListHeaderSlideView)).getText().toString());
        }
        assertEquals("[Logbook, My patterns, Connected apps, Sync meter, About]", titles.toString());
        // The second row shows a count of 2, while the third row hides its count view.
        assertEquals("2", ((TextView) menu.getChildAt(1).findViewById(R.id.lb_patternCntSlideView)).getText().toString());
        assertEquals(View.GONE, menu.getChildAt(2).findViewById(R.id.lb_patternCntSlideView).getVisibility());
        // Position 4 is the About row.
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        // The about text must begin with "Version 1.0 ".
        assertTrue(((TextView) about.findViewById(R.id.txt_msgAbout)).getText().toString().startsWith("Version 1.0 "));
    }
}
