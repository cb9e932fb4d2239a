/*
 * Robolectric tests of the readings screen's day chart, run on a 360×640 dp xhdpi screen. Before
 * each test, readingsOnThreeDays launches MainActivity, saves eight glucose readings from today
 * and four earlier days through the activity's framework channel, lets the main looper settle, and
 * takes the chart fragment from its container. The tests then drive the chart as a user would,
 * with synthetic taps, the options dialog's lists and the day wheel. After each step they call
 * settle, so posted work and scrolling finish before assertions read the chart's series, overlays,
 * dialogs and the reading list.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.AppStartTest;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;
import com.soltetix.contour.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.TextRecord;

/** The readings screen's day chart: points, averages, details, options. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DayChartTest {

    /**
     * Built fresh before every test. Readings are saved through it, and fragments are looked up
     * from its fragment manager.
     */
    private MainActivity main;
    /**
     * The fragment in chart_container once the readings are stored. Most assertions read its
     * series, day numbers and width.
     */
    private ModalDayFragment chart;
    /**
     * Root that every overlay, wheel and button is searched from.
     */
    private View chartRoot;

    /**
     * Local time daysAgo days back at hour:minute, with seconds zeroed and milliseconds left as
     * the clock had them. For example, at(1, 19, 45) is yesterday at 19:45.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Saves an EventSet holding one glucose item. With a note, the text item is added to the same
     * event and the event is saved again with the other buildRecordString argument, so the details
     * of that reading show both.
     */
    private void store(long time, float glucose, String note) {
        EventSet event = new EventSet();
        event.setRecordType(-1);
        event.setTimeMillis(time);
        GlucoseRecord record = new GlucoseRecord();
        record.setGlucose(glucose);
        event.addItem(record);
        main.writeToFramework("save-record", event.buildRecordString(1));
        if (note != null) {
            TextRecord text = new TextRecord();
            text.setText(note);
            event.addItem(text);
            main.writeToFramework("save-record", event.buildRecordString(4));
        }
    }

    /**
     * Readings on three days of the last three and one five days ago: on average 97.5 from 5:00
     * to 11:00, 205 to 16:00, 145 to 21:00; two of yesterday's close together.
     */
    @Before
    public void readingsOnThreeDays() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stored oldest day first; the first test's list of hours follows this order.
        store(at(5, 9, 0), 120, null);
        store(at(2, 7, 30), 95, null);
        store(at(2, 12, 0), 180, null);
        store(at(1, 8, 15), 65, null);
        store(at(1, 19, 45), 140, null);
        store(at(1, 19, 52), 150, null);
        // The only reading with a note, the one the details test looks for.
        store(at(0, 6, 10), 110, "before breakfast");
        store(at(0, 13, 20), 230, null);
        // Lets the work posted by the saves run before the fragment and its view are looked up.
        settle();
        chart = (ModalDayFragment) main.getSupportFragmentManager().findFragmentById(R.id.chart_container);
        chartRoot = chart.getView();
    }


    /**
     * Runs what the screen has posted. The wheel's scroller posts its next step at once until its
     * time is up, so the clock moves on between the tasks.
     */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 400 tasks, 5 ms apart on the clock. A scroller that keeps posting its next step
        // therefore stops within about 2 simulated seconds instead of running on.
        for (int i = 0; i < 400 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        }
        // Then runs anything still delayed by up to one more second.
        looper.idleFor(Duration.ofSeconds(1));
    }


    /**
     * A down and an up at the same point, 50 ms apart in event time, dispatched straight to the
     * view. x and y are in that view's own coordinates.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Looked up again on every call, so it always reflects the day the chart currently shows.
     */
    private ChartOverlay dayLine() {
        return AppStartTest.find(chartRoot, ChartOverlay.class);
    }

    /**
     * Clicks the options button and returns the newest dialog, failing at once if that dialog is
     * not showing.
     */
    private Dialog openOptions() {
        chartRoot.findViewById(R.id.chart_options).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a row of one of the options' lists (l_mode, l_days, l_insulincarbs, l_meal_marker). */
    private static void choose(Dialog options, int list, int row) {
        // The id names a container. The ListView is searched for inside it, and the click goes by
        // position with no row view.
        ListView rows = AppStartTest.find(options.findViewById(list), ListView.class);
        rows.performItemClick(null, row, row);
    }

    /**
     * Share of the time axis at which a time of day falls; only its hour and minute count. The
     * axis runs from 23:00 of the day before, which lenient GregorianCalendar makes of hour -1, to
     * 23:59:59, about 1500 minutes. For 13:20 that is 860 of those minutes, a share of about
     * 0.573.
     */
    private static float axisShare(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        long start = new GregorianCalendar(0, 0, 0, -1, 0, 0).getTimeInMillis();
        long end = new GregorianCalendar(0, 0, 0, 23, 59, 59).getTimeInMillis();
        long t = new GregorianCalendar(0, 0, 0, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0).getTimeInMillis();
        return (float) (t - start) / (end - start);
    }

    @Test
    public void chartShowsTheReadingsOfTheDaysOnTheirHoursAndTheAverages() {
        // every day's reading on one 24-hour axis, the newest day's line over them
        assertEquals(7, chart.getDayNumbers().length);
        // Seven days by default and all eight readings in the series, since even the reading from
        // five days ago falls within them.
        assertEquals(8, chart.dataSeries.getItemCount());
        Vector<DisplayItem> today = dayLine().getOverlayDayList();
        // Today's two readings, 6:10 first and 13:20 second.
        assertEquals(2, today.size());
        int width = chart.getChartWidth();
        // The 13:20 point must lie at its axis share of the chart width, within 1 %.
        assertEquals(axisShare(at(0, 13, 20)) * width, today.get(1).getOriginX(), width * 0.01f);
        // 230 is drawn above 110, because a higher value gets a smaller y.
        assertTrue(today.get(1).getOriginY() < today.get(0).getOriginY());

        // each reading at its time of day on the chart's time axis
        Calendar time = Calendar.getInstance();
        int[] hours = {9, 7, 12, 8, 19, 19, 6, 13};
        for (int i = 0; i < hours.length; i++) {
            time.setTimeInMillis((long) chart.dataSeries.getX(i));
            assertEquals(hours[i], time.get(Calendar.HOUR_OF_DAY));
        }

        // averages: a bar for each part of the day with readings
        Dialog options = openOptions();
        // Row 1 of the mode list turns on the averages once Done is pressed.
        choose(options, R.id.l_mode, 1);
        options.findViewById(R.id.btn_done).performClick();
        settle();
        AverageOverlayView averages = AppStartTest.find(chartRoot, AverageOverlayView.class);
        assertEquals(View.VISIBLE, averages.getVisibility());
        // Bar 1 holds 120, 95, 65 and 110, giving 390 / 4 = 97.5. Bar 2 is (180 + 230) / 2 and bar
        // 3 is (140 + 150) / 2.
        assertEquals(97.5f, averages.bars.get(1).getAverage(), 0.01f);
        assertEquals(205f, averages.bars.get(2).getAverage(), 0.01f);
        assertEquals(145f, averages.bars.get(3).getAverage(), 0.01f);
    }

    /** The page of the details pager (myviewpager, day_overlay_pager) that shows this glucose value. */
    private static View page(ViewPager pager, String glucose) {
        // Searches only the pages the pager has made into child views. Returns null when none
        // shows the value.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (glucose.equals(((TextView) page.findViewById(R.id.valueGlucose)).getText().toString())) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void tappingAPointOpensItsDetailsWithItsValuesAndNote() {
        // The first point of today's line is the 6:10 reading, 110, which carries the note.
        DisplayItem morning = dayLine().getOverlayDayList().get(0);
        tap(dayLine(), morning.getOriginX(), morning.getOriginY());
        settle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        View page = page((ViewPager) details.findViewById(R.id.myviewpager), "110");
        assertNotNull(page);
        assertEquals("before breakfast", ((TextView) page.findViewById(R.id.valueNote)).getText().toString());
        // The date only has to be non-empty, so the check does not depend on the locale's format
        // or the clock.
        assertTrue(((TextView) page.findViewById(R.id.overlaydate)).getText().toString().length() > 0);

        details.findViewById(R.id.closeButton).performClick();
        assertTrue(!details.isShowing());
    }

    @Test
    public void closeReadingsOpenTheZoomAndFromThereTheirDetails() {
        // yesterday, on the wheel: a tap on the day above the selected one
        WheelView wheel = chartRoot.findViewById(R.id.day_wheel);
        // A tap a fifth of the wheel's height above its centre picks the item above the selected
        // one; yesterday is item 5.
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f - wheel.getHeight() / 5f);
        settle();
        assertEquals(5, wheel.getCurrentItem());
        Vector<DisplayItem> yesterday = dayLine().getOverlayDayList();
        // Yesterday's readings at 8:15, 19:45 and 19:52.
        assertEquals(3, yesterday.size());

        // Point 1 is the 19:45 reading, close to the 19:52 one, and tapping it opens the zoom
        // fragment.
        tap(dayLine(), yesterday.get(1).getOriginX(), yesterday.get(1).getOriginY());
        settle();
        ZoomOverlayFragment zoom = (ZoomOverlayFragment) main.getSupportFragmentManager().findFragmentByTag("zoom_dailog");
        assertNotNull(zoom);
        DayChartView zoomed = AppStartTest.find(zoom.getView(), DayChartView.class);
        // the later of the two close readings (150) is on the right third of the zoomed line
        ViewPager pages = zoom.getView().findViewById(R.id.day_overlay_pager);
        // Taps down the column at two thirds of the zoomed width, one circle size at a time, until
        // the details pager appears.
        float step = main.getResources().getDimension(R.dimen.one_day_circle_size);
        for (float y = 0; y < zoomed.getHeight() && pages.getVisibility() != View.VISIBLE; y += step) {
            tap(zoomed, (zoomed.getWidth() / 3) * 2, y);
        }
        settle();
        assertEquals(View.VISIBLE, pages.getVisibility());
        // Page 1 is the second of the two close readings, the 150.
        assertEquals(1, pages.getCurrentItem());
        assertNotNull(page(pages, "150"));
    }

    @Test
    public void aPointOverlappingAnEarlierAndALaterOneOpensAllThreeInTheZoom() {
        // three days ago: readings 1.5 hit-box half sides apart, so the middle one overlaps both
        float apart = 1.5f * main.getResources().getDimension(R.dimen.one_day_circle_size) / chart.getChartWidth();
        for (int i = 0; i < 3; i++) {
            store(at(3, 10, 0) + (long) (i * apart * 1508 * 60000), 150, null);
        }
        settle();
        // Moves the chart to three days ago, whose line then holds just the three new readings.
        DataManager.getInstance().getEventListener().selectEvent(at(3, 10, 0));
        DisplayItem middle = dayLine().getOverlayDayList().get(1);
        tap(dayLine(), middle.getOriginX(), middle.getOriginY());
        settle();
        ZoomOverlayFragment zoom = (ZoomOverlayFragment) main.getSupportFragmentManager().findFragmentByTag("zoom_dailog");
        // The middle point overlaps both of its neighbours, so all three readings reach the zoom's
        // pager.
        assertEquals(3, ((ViewPager) zoom.getView().findViewById(R.id.day_overlay_pager)).getAdapter().getCount());
    }

    @Test
    public void optionsChangeTheNumberOfDaysShown() {
        Dialog options = openOptions();
        // Row 0 of the day list leaves 3 days; row 2, chosen further down, gives 14.
        choose(options, R.id.l_days, 0);
        options.findViewById(R.id.btn_done).performClick();
        settle();
        assertEquals(3, chart.getDayNumbers().length);
        // The wheel's item count follows the day count.
        assertEquals(3, ((WheelView) chartRoot.findViewById(R.id.day_wheel)).getViewAdapter().getCount());
        // the reading of five days ago is no longer shown
        assertEquals(7, chart.dataSeries.getItemCount());

        options = openOptions();
        choose(options, R.id.l_days, 2);
        options.findViewById(R.id.btn_done).performClick();
        assertEquals(14, chart.getDayNumbers().length);
        // With 14 days, the reading from five days ago is back in the series.
        assertEquals(8, chart.dataSeries.getItemCount());
    }

    @Test
    public void insulinOrCarbsShowEveryMealMarker() {
        Dialog options = openOptions();
        // before meal: none of the readings has a meal mark
        choose(options, R.id.l_meal_marker, 1);
        choose(options, R.id.l_insulincarbs, 1);
        options.findViewById(R.id.btn_done).performClick();
        settle();
        // With insulin or carbs chosen, the series keeps all eight readings and the options
        // overlay is shown.
        assertEquals(8, chart.dataSeries.getItemCount());
        assertEquals(View.VISIBLE, AppStartTest.find(chartRoot, app.chart.options.OverlayView.class).getVisibility());

        options = openOptions();
        choose(options, R.id.l_insulincarbs, 0);
        choose(options, R.id.l_meal_marker, 1);
        options.findViewById(R.id.btn_done).performClick();
        // Row 0 of insulin and carbs, together with the before-meal marker, leaves none of the
        // readings in the series.
        assertEquals(0, chart.dataSeries.getItemCount());
    }

    /** The list's row of an event (id). */
    private static int rowOf(ReadingListView list, int eventId) {
        int row = 0;
        // Walks the rows from 0 until a reading's position equals the event id. The event must be
        // in the list.
        while (((ReadingItem) list.getItemAtPosition(row)).getPosition() != eventId) {
            row++;
        }
        return row;
    }

    @Test
    public void theListAndTheChartShowTheSameDay() {
        // the list's reading (ReadingListView tells its ViewHost) selects its day on the chart
        DataManager.getInstance().getEventListener().selectEvent(at(1, 8, 15));
        WheelView wheel = chartRoot.findViewById(R.id.day_wheel);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals(3, dayLine().getOverlayDayList().size());

        // a day picked on the chart brings the list to its first reading
        ReadingListView list = AppStartTest.find(main.getWindow().getDecorView(), ReadingListView.class);
        // The list starts below row 1, so the later check shows that picking a day scrolls the
        // list to it.
        assertTrue(list.getFirstVisiblePosition() > 1);  // five days ago's reading is row 1
        // Counting back from yesterday at item 5, item 1 is five days ago.
        wheel.setCurrentItem(1);
        settle();
        // Id of the first event on the day of the reading from five days ago.
        int row = rowOf(list, DataManager.getInstance().getEventIdsForDays(at(5, 9, 0), 0, 1).get(0));
        assertTrue(row >= list.getFirstVisiblePosition() && row <= list.getLastVisiblePosition());
    }

    @Test
    public void scrollingUpToADaysFirstReadingMovesTheChartToTheReadingBefore() {
        ReadingListView list = AppStartTest.find(main.getWindow().getDecorView(), ReadingListView.class);
        int row = rowOf(list, DataManager.getInstance().getEventIdsForDays(at(1, 8, 15), 0, 1).get(0));
        // Puts the list in the touch-scroll state first, as a finger drag would.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // One row past yesterday's first reading, then onto it, so the list moves upward onto that
        // day's first row.
        list.setSelection(row + 1);
        settle();
        list.setSelection(row);
        settle();
        // the reading that the list walks back to is the day before's last
        assertEquals(4, ((WheelView) chartRoot.findViewById(R.id.day_wheel)).getCurrentItem());
    }
}
