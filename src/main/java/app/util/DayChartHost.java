/*
 * Runs the readings screen's day chart. attach puts the chart fragment in a container, and once
 * its view exists, hangs the day wheel, options button, insulin and carb strip and averages view
 * on it. The host keeps the chart options (mode, days, meal marker, insulin, carbs) and listens to
 * every one of those parts. So each change (options Done, wheel turn, strip size, chart size,
 * reload from the list) ends in refreshOverlays, which feeds the same options to the strip and the
 * averages. attach must come first, and onChartSize and onPositionChanged also need the chart's
 * view to exist, since they use the parts without null checks. The list and the chart follow each
 * other through selectTime and onWheelChanged, and followingList stops the echo.
 */
package app.util;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;
import com.soltetix.contour.view.WheelView;

import java.util.Calendar;
import java.util.Vector;

import app.chart.options.OnPositionChangeListener;
import app.chart.options.OnWheelChangedListener;
import app.chart.options.OptionSelectionListener;
import app.chart.options.OptionsDialog;
import app.chart.options.OverlayView;
import app.chart.options.WheelViewAdapter;

/**
 * The readings screen's day chart, as the main screen runs it: the chart (ModalDayFragment) in the
 * screen's chart container, the day wheel, the insulin and carb strip (OverlayView), the averages
 * (AverageOverlayView) and the chart options (OptionsDialog), whose Done it applies.
 */
public class DayChartHost implements OnPositionChangeListener, OptionSelectionListener, OnWheelChangedListener,
        PointProvider {

    private final FragmentActivity activity;
    private ModalDayFragment chart;
    private WheelView dayWheel;
    private OverlayView overlay;
    private AverageOverlayView averages;
    /** Chart mode 1 day by day, 2 averages; meal marker 1 before, 2 after, 3 fasting, 6 all. */
    private int mode = 1;
    /**
     * Number of days on the chart and on the wheel; the wheel's last item, days - 1, is the newest
     * day.
     */
    private int days = 7;
    private int mealMarker = 6;
    /**
     * Both start false, so the strip stays hidden until the options turn one on.
     */
    private boolean showInsulin;
    private boolean showCarbs;
    /** Set while the wheel follows the list, which then stays where it is. */
    private boolean followingList;

    public DayChartHost(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Puts the chart of the last days into the container; the newest day is selected. */
    public void attach(int containerId) {
        chart = ModalDayFragment.newInstanceWithState(activity, -1, showInsulin, showCarbs);
        // The chart's range ends now and spans days; the wheel's labels come from this range, so
        // it is set before addParts builds the adapter.
        chart.setupDays(System.currentTimeMillis(), days);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Registered before the commit so the callback is in place when commitNow creates the
        // fragment's view; the fragment check skips other fragments of this manager, and false
        // leaves child fragments out.
        fragments.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                if (fragment == chart) {
                    addParts(view);
                }
            }
        }, false);
        // commitNow runs the transaction at once, so the parts are on the chart's view by the time
        // attach returns if the view was created.
        fragments.beginTransaction().replace(containerId, chart).commitNow();
    }

    /** The wheel, the options button, the strip and the averages on the chart's view. */
    private void addParts(View root) {
        dayWheel = root.findViewById(R.id.day_wheel);
        dayWheel.setViewAdapter(new DayAdapter());
        // Selects the newest day: with 7 days the wheel starts on item 6.
        dayWheel.setCurrentItem(days - 1);
        dayWheel.addChangingListener(this);
        root.findViewById(R.id.chart_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions();
            }
        });
        RelativeLayout chartRoot = root.findViewById(R.id.chart_container_root);
        averages = new AverageOverlayView(activity);
        averages.setVisibility(View.GONE);
        // Zero-sized until onChartSize gives it the chart's width and height.
        chartRoot.addView(averages, new RelativeLayout.LayoutParams(0, 0));
        overlay = new OverlayView(activity);
        // The strip reports its height through onOptionSelected and tapped values through
        // onOptionDeselected.
        overlay.setOverlayStatusChangeListener(this);
        overlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width along the chart's bottom, as tall as its content.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        chartRoot.addView(overlay, params);
    }

    /** The chart's size once it is laid out (MainActivity.UpdateChartHeightWidth). */
    public void onChartSize(int width, int height) {
        // averages and overlay exist only after addParts, so this call must follow the creation of
        // the chart's view.
        ViewGroup.LayoutParams params = averages.getLayoutParams();
        params.width = width;
        params.height = height;
        averages.setLayoutParams(params);
        averages.setDimensions(width, height);
        overlay.setDimensions(width, height);
        // The overlays reload with their new dimensions.
        refreshOverlays();
    }

    /** Shows the insulin and carb strip and the averages for the selected day and the options. */
    private void refreshOverlays() {
        // The wheel is set only by addParts, so a null wheel means there are no parts to refresh
        // yet.
        if (dayWheel == null) {
            return;
        }
        // The strip shows the day selected on the wheel; getTimeAt turns the wheel index into that
        // day's time.
        long day = chart.getTimeAt(dayWheel.getCurrentItem());
        averages.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        // The averages load even while hidden, from the chart's first day over the whole range, so
        // they are current whenever mode 2 shows them.
        averages.loadData(chart.getStartMillis(), days, mealMarker, showInsulin, showCarbs);
        // Shown when at least one of insulin and carbs is on.
        overlay.setVisibility(showInsulin || showCarbs ? View.VISIBLE : View.GONE);
        overlay.setDisplayMode(mode, showInsulin, showCarbs);
        overlay.loadData(day, days, days, mode, showInsulin, showCarbs);
        overlay.requestLayout();
        // INVISIBLE rather than GONE keeps the wheel's space in the layout while the averages mode
        // hides it.
        dayWheel.setVisibility(mode == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public void showOptions() {
        OptionsDialog dialog = new OptionsDialog(activity, R.style.ZoomDailog, this);
        // The dialog opens on the current choices; its Done comes back to onPositionChanged and
        // its info button to onViewClicked.
        dialog.setSelections(mode, days, mealMarker, showInsulin, showCarbs);
        dialog.setBlurredBackground(activity.getWindow().getDecorView());
        dialog.show();
    }

    /** Done in the options: mode, meal marker, days, insulin and carbs, in the order OptionsDialog passes them. */
    @Override
    public void onPositionChanged(int mode, int mealMarker, int days, boolean showInsulin, boolean showCarbs) {
        // Compared before the field is overwritten; only a new day count rebuilds the range and
        // the wheel.
        boolean newDays = days != this.days;
        this.mode = mode;
        this.mealMarker = mealMarker;
        this.days = days;
        this.showInsulin = showInsulin;
        this.showCarbs = showCarbs;
        if (newDays) {
            // The range is rebuilt before applyDisplaySettings, so the settings apply to the new
            // days.
            chart.setupDays(System.currentTimeMillis(), days);
        }
        chart.applyDisplaySettings(mealMarker, mode, showInsulin, showCarbs);
        if (newDays) {
            // the newest day stays selected
            dayWheel.setViewAdapter(new DayAdapter());
            dayWheel.setCurrentItem(days - 1);
        }
        // With an unchanged day count the wheel keeps its day, and the chart is set back to it.
        chart.selectDay(dayWheel.getCurrentItem());
        refreshOverlays();
    }

    /** The options' info button. */
    @Override
    public void onViewClicked(View view) {
        new AlertDialog.Builder(activity).setTitle(R.string.charts_info).setMessage(R.string.charts_info_text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** A day picked on the wheel: the chart shows its line, the list its first reading. */
    @Override
    public void onWheelChanged(WheelView wheel, int oldValue, int newValue) {
        // The chart goes first, then the overlays, which read the wheel's new current item.
        chart.selectDay(newValue);
        refreshOverlays();
        ViewHost list = DataManager.getInstance().getEventListener();
        // The ids of the events on the picked day; only the first one is used.
        Vector<Integer> events = DataManager.getInstance().getEventIdsForDays(chart.getTimeAt(newValue), 0, 1);
        // followingList is set while selectTime moves the wheel because the list scrolled; the
        // list is then left where it is, so the two don't drive each other back and forth. Code 1
        // makes the list bring that event's row to the top.
        if (!followingList && list != null && !events.isEmpty()) {
            list.setSelectionOffset(events.get(0), 1);
        }
    }

    /** The strip's new height: the wheel ends above it. */
    @Override
    public void onOptionSelected(int height) {
        ((RelativeLayout.LayoutParams) dayWheel.getLayoutParams()).bottomMargin = height;
        // The margin was changed on the existing params, so a layout pass applies it; the cast
        // needs the wheel's params to be RelativeLayout ones.
        dayWheel.requestLayout();
    }

    /** A tapped insulin or carb value of the selected day: its reading's details. */
    @Override
    public void onOptionDeselected(int position) {
        chart.highlightReading(position);
    }

    /** Selects the day of the list's reading (its time), on the wheel and so on the chart. */
    public void selectTime(long timeMillis) {
        // Searches from the newest day back and stops at the first match. The dayWheel check makes
        // this do nothing before the chart's view exists, and a time outside the range leaves the
        // wheel as it is.
        for (int i = days - 1; i >= 0 && dayWheel != null; i--) {
            if (sameDay(chart.getTimeAt(i), timeMillis)) {
                // The flag is up only around setCurrentItem, so onWheelChanged sees it only for a
                // change reported within that call.
                followingList = true;
                dayWheel.setCurrentItem(i);
                followingList = false;
                return;
            }
        }
    }

    /** Reads the readings again (the core has changed them). */
    public void reload() {
        chart.applyDisplaySettings(mealMarker, mode, showInsulin, showCarbs);
        refreshOverlays();
    }

    private static boolean sameDay(long first, long second) {
        // Both times are read in the default time zone. 23:59 and 00:01 of the next day differ in
        // DAY_OF_YEAR, and the last day of one year and the first of the next differ in YEAR.
        Calendar one = Calendar.getInstance();
        one.setTimeInMillis(first);
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(second);
        return one.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && one.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /** Where an event (id) is on the chart, on the screen; the chart's middle when it is not on the selected day. */
    @Override
    public Point getPoint(int eventId) {
        // The chart's view must hold a ChartOverlay child; otherwise findLine gives null and this
        // call fails.
        ChartOverlay line = findLine((ViewGroup) chart.getView());
        int[] at = new int[2];
        // The line view's screen position turns the items' origin offsets into screen coordinates.
        line.getLocationOnScreen(at);
        Vector<DisplayItem> points = line.getOverlayDayList();
        for (DisplayItem point : points) {
            // An event is matched through the item's column.
            if (point.getColumn() == eventId) {
                return new Point(at[0] + (int) point.getOriginX(), at[1] + (int) point.getOriginY());
            }
        }
        // Fallback to the chart's middle: a 600 by 400 chart whose line sits at (0, 300) on screen
        // gives (300, 500).
        return new Point(at[0] + chart.getChartWidth() / 2, at[1] + chart.getChartHeight() / 2);
    }

    private static ChartOverlay findLine(ViewGroup group) {
        // Only direct children are searched; the first ChartOverlay wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ChartOverlay) {
                return (ChartOverlay) group.getChildAt(i);
            }
        }
        return null;
    }

    /** The wheel's days: day of the month over the weekday. */
    private class DayAdapter implements WheelViewAdapter {
        /**
         * Copied once at construction, so a new day range needs a new adapter, as
         * onPositionChanged makes.
         */
        private final String[] numbers = chart.getDayNumbers();
        private final String[] labels = chart.getDayLabels();

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            // A recycled TextView is reused; any other cached view is replaced with a new
            // TextView.
            TextView text = cachedView instanceof TextView ? (TextView) cachedView : new TextView(activity);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(activity.getResources().getColor(R.color.white));
            text.setText(numbers[index]);
            text.setContentDescription(labels[index]);
            return text;
        }

        @Override
        public View getEmptyView(View cachedView, ViewGroup parent) {
            return cachedView != null ? cachedView : new View(activity);
        }

        @Override
        public int getCount() {
            return numbers.length;
        }

        /**
         * The adapter's data never changes while it lives, so observers are not kept.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }
}
