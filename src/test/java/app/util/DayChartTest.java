package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;
import com.soltetix.contour.view.WheelView;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.TextRecord;

/** The readings screen's day chart: points, averages, details, options (J5, J6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DayChartTest {

    private MainActivity main;
    private View chartRoot;

    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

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

    /** Readings on three days: 90 on average before 11:00, 205 from 11:00 to 16:00. */
    @Before
    public void readingsOnThreeDays() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        store(at(2, 7, 30), 95, null);
        store(at(2, 12, 0), 180, null);
        store(at(1, 8, 15), 65, null);
        store(at(1, 19, 45), 140, null);
        store(at(0, 6, 10), 110, "before breakfast");
        store(at(0, 13, 20), 230, null);
        FrameLayout container = new FrameLayout(main);
        container.setId(R.id.chart_container);
        ((ViewGroup) main.findViewById(R.id.main_container)).addView(container, new FrameLayout.LayoutParams(-1, 400));
        DayChartHost host = new DayChartHost(main);
        host.attach(R.id.chart_container);
        hostForTest = host;
        settle();
        chartRoot = host.getChart().getView();
        host.onChartSize(host.getChart().getChartWidth(), host.getChart().getChartHeight());
        settle();
    }

    private DayChartHost hostForTest;

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends View> T find(View view, Class<T> type) {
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
        return null;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ChartOverlay dayLine() {
        return find(chartRoot, ChartOverlay.class);
    }

    private Dialog openOptions() {
        chartRoot.findViewById(R.id.chart_options).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a row of one of the options' lists (l_mode, l_days, l_insulincarbs, l_meal_marker). */
    private static void choose(Dialog options, int list, int row) {
        ListView rows = find(options.findViewById(list), ListView.class);
        rows.performItemClick(null, row, row);
    }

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
        ModalDayFragment chart = hostForTest.getChart();
        // every day's reading on one 24-hour axis, the newest day's line over them
        assertEquals(7, chart.getDayNumbers().length);
        assertEquals(6, chart.dataSeries.getItemCount());
        Vector<DisplayItem> today = dayLine().getOverlayDayList();
        assertEquals(2, today.size());
        int width = chart.getChartWidth();
        assertEquals(axisShare(at(0, 13, 20)) * width, today.get(1).getOriginX(), width * 0.01f);
        assertTrue(today.get(1).getOriginY() < today.get(0).getOriginY());

        // the chart draws the reading of two days ago at 12:00 (180) in a level colour where its hour and value are
        GraphicalView graph = find(chartRoot, GraphicalView.class);
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        com.soltetix.contour.DataManager data = com.soltetix.contour.DataManager.getInstance();
        double min = data.getLowThreshold() - data.getTargetBg(false, false);
        double max = data.getHighThreshold() + data.getTargetBg(false, false);
        int x = (int) (axisShare(at(2, 12, 0)) * graph.getWidth());
        int y = (int) (graph.getHeight() - (data.scaleGlucose(180) - min) / (max - min) * graph.getHeight());
        int pixel = bitmap.getPixel(x, y);
        int red = (pixel >> 16) & 0xff, green = (pixel >> 8) & 0xff, blue = pixel & 0xff;
        assertTrue(Integer.toHexString(pixel), (pixel >>> 24) > 0
                && Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) > 0x20);

        // averages: a bar for each part of the day with readings
        Dialog options = openOptions();
        choose(options, R.id.l_mode, 1);
        options.findViewById(R.id.btn_done).performClick();
        settle();
        AverageOverlayView averages = find(chartRoot, AverageOverlayView.class);
        assertEquals(View.VISIBLE, averages.getVisibility());
        assertEquals(90f, averages.bars.get(1).getAverage(), 0.01f);
        assertEquals(205f, averages.bars.get(2).getAverage(), 0.01f);
        assertEquals(140f, averages.bars.get(3).getAverage(), 0.01f);
    }

    @Test
    public void screenshot() throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream("target/chart.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
