/*
 * Draws, over the 24-hour chart, one horizontal average bar per time-of-day window, plus value and
 * unit labels at five glucose target levels. setDimensions must give the chart size before
 * loadData runs; otherwise loadData returns without doing anything. loadData pulls the events for
 * the chosen days and keeps those that match the filter. It sorts each reading by clock time into
 * up to five windows bounded by the day dividers, summing it into that window's OverlayBar. A
 * ValueAnimator then moves each bar's shown value toward its average over 500 ms, and onDraw
 * paints bars and labels at the y positions that valueToY derives.
 */
package app.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.WindowManager;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.TimeWindow;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class represents the average overlay highlighted in the 24 hr Chart in Expanded Graph.
 */
public class AverageOverlayView extends View implements ActivityCallbacks {
    private DataManager app;

    private Context context;

    private int textColor = Color.WHITE;

    private int chartWidth;
    private int chartHeight;

    // Average bars keyed by day window index
    HashMap<Integer, OverlayBar> bars = new HashMap<Integer, OverlayBar>();

    /**
     * These are static, so every instance shares these sizes, and the last view to run initialize
     * sets them for all.
     */
    private static float labelTextSize;
    private static float valueTextSize;
    private static float lineHeight;
    private static float bottomMargin;
    private static float textGap;

    private static float targetTextGap;
    private static float targetTextRightX;
    private static float targetUnitTextSize;
    private String unitLabel = "";
    private String avgLabel = "";
    private int unitColor = Color.WHITE;

    // daily meal targets
    float[] thresholds = {0, 77, 144, 177, 333};

    /**
     * Holds the pixel y of each entry in thresholds. It is recomputed in setDimensions and
     * loadData, because valueToY depends on both the chart height and the range flags.
     */
    int[] thresholdY = {0, 0, 0, 0, 0};
    // animation resources
    private ValueAnimator animator;
    /**
     * Holds the last value seen from the animator, between 0 and 600. updateAnimation uses the
     * change since the previous frame as its step size.
     */
    float animationProgress;

    public AverageOverlayView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    //===============================================================================================
    // Grouping readings into day windows
    //===============================================================================================

    private void addReadingBars(EventSet event) {
        // An event without a glucose record at position (1, 0) counts as 0, and OverlayBar then
        // never adds that 0 to its count.
        GlucoseRecord glucoseRecord = (GlucoseRecord) event.getItem(1, 0);
        float readingGlucose;
        if (glucoseRecord != null)
            readingGlucose = glucoseRecord.getGlucose();
        else
            readingGlucose = 0;

        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(event.getTimeMillis());
        // Only hour, minute and second are copied onto one fixed date, so readings from different
        // days compare by clock time alone against window bounds built on the same date.
        GregorianCalendar currentReadingTime = new GregorianCalendar(0, 0, 0, tempCalendar.get(Calendar.HOUR_OF_DAY),
                tempCalendar.get(Calendar.MINUTE), tempCalendar.get(Calendar.SECOND));

        // Indexes 0 to 4 give five windows, and the day dividers 1 to 4 supply the inner
        // boundaries.
        for (int index = 0; index <= 4; index++) {
            TimeWindow startTime;
            TimeWindow endTime;

            GregorianCalendar windowStartTime;
            GregorianCalendar windowEndTime;

            // first window starts at 00:00
            if (index == 0) {
                endTime = app.getDayDivider(index + 1);
                startTime = null;
                windowStartTime = new GregorianCalendar(0, 0, 0, 0, 0, 0);
                windowEndTime = endTime.getStartTime();
            }
            // last window ends at 23:59:59
            else if (index == 4) {
                startTime = app.getDayDivider(index);
                endTime = null;
                windowStartTime = startTime.getStartTime();
                windowEndTime = new GregorianCalendar(0, 0, 0, 23, 59, 59);
            }
            // all other windows
            else {
                startTime = app.getDayDivider(index);
                endTime = app.getDayDivider(index + 1);

                // A missing inner divider skips that window for this reading.
                if (startTime == null || endTime == null)
                    continue;

                windowStartTime = startTime.getStartTime();
                windowEndTime = endTime.getStartTime();
            }

            windowStartTime.get(Calendar.HOUR_OF_DAY);
            windowStartTime.get(Calendar.MINUTE);
            windowEndTime.get(Calendar.HOUR_OF_DAY);
            windowEndTime.get(Calendar.MINUTE);
            currentReadingTime.get(Calendar.HOUR_OF_DAY);
            currentReadingTime.get(Calendar.MINUTE);


            // A new bar is stored only if the reading lies inside its window. Both checks are
            // strict, so a reading exactly on a boundary goes into no window; for example, a
            // reading at 00:00:00 misses window 0.
            OverlayBar bar = bars.get(index);
            if (bar == null) {
                bar = new OverlayBar();

                // Set x-position bounds
                bar.setBounds(timeToX(windowStartTime), timeToX(windowEndTime));

                // only create a bar if the current item is actually in range
                if (currentReadingTime.after(windowStartTime) && currentReadingTime.before(windowEndTime)) {
                    bar.setInitialValue(readingGlucose);
                    bars.put(index, bar);
                }

            } else if (currentReadingTime.after(windowStartTime) && currentReadingTime.before(windowEndTime)) {
                // Existing bars, including those zeroed by loadData, accumulate through addValue.
                bar.addValue(readingGlucose);
            }
        }

    }

    /**
     * Converts a clock time to an x pixel, truncated to an int. Because the axis begins an hour
     * earlier, 00:00 already lands about 40 px in on a 1000 px chart.
     */
    private int timeToX(GregorianCalendar time) {
        double timeMs = time.getTime().getTime();
        // The chart's time axis starts at 23:00 of the day before (ModalDayFragment).
        double startMs = new GregorianCalendar(0, 0, 0,
                -1, 0, 0).getTimeInMillis();
        double endMs = new GregorianCalendar(0, 0, 0,
                23, 59, 59).getTimeInMillis();
        // Maps time of day linearly onto the chart width; for example 12:00 on a 1000 px chart
        // gives about 520.
        return (int) (chartWidth / (endMs - startMs) * (timeMs - startMs));
    }

    //===============================================================================================
    // Average overlay initialization and rendering
    //===============================================================================================

    private void initialize() {
        app = DataManager.getInstance();

        // Runs from 0 to 600 in 500 ms. Each frame's change in value is added to or taken from
        // each bar's shown glucose value, so it is not a fraction.
        animator = ValueAnimator.ofFloat(0f, 600f);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                updateAnimation(value);
            }
        });

        labelTextSize = context.getResources().getDimension(R.dimen.avg_text);
        valueTextSize = context.getResources().getDimension(R.dimen.avg_value_text);
        lineHeight = context.getResources().getDimension(R.dimen.avg_line_height);
        bottomMargin = context.getResources().getDimension(R.dimen.avg_text_bottom_margin);
        textGap = context.getResources().getDimension(R.dimen.avg_text_gap);

        targetTextGap = context.getResources().getDimension(R.dimen.avg_target_text_gap);
        targetUnitTextSize = context.getResources().getDimension(R.dimen.avg_target_unit_text_size);
        unitColor = context.getResources().getColor(R.color.avg_target_unit);

        // The right edge for threshold labels comes from the full display width minus a margin,
        // not from this view's width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point windowDimensions = new Point();
        android.view.Display display = wm.getDefaultDisplay();
        display.getSize(windowDimensions);
        targetTextRightX = windowDimensions.x - context.getResources().getDimension(R.dimen.avg_target_text_right_margin);

        avgLabel = context.getString(R.string.comm_avgbtn);
    }

    int lastIndex = 0;

    /**
     * Moves each bar's shown value toward its average by the progress change since the last frame.
     * It snaps to the average once within one step and forces it at 600. For example, with average
     * 120, shown value 100 and a step of 50, the value would pass 120, so it becomes 120.
     */
    private void updateAnimation(float animationProgress) {
        // An equal value would mean a zero step, so the frame is skipped.
        if (this.animationProgress == animationProgress) {
            return;
        }
        float delta = (animationProgress - this.animationProgress);
        this.animationProgress = animationProgress;
        for (Integer index : bars.keySet()) {
            OverlayBar bar = bars.get(index);
            if (bar != null) {

                if ((bar.getCurrent() + delta) < bar.getAverage()) {
                    bar.current += delta;

                } else if ((bar.getCurrent() - delta) > bar.getAverage()) {
                    bar.current -= delta;

                } else {
                    bar.current = bar.getAverage();
                }

                if (animationProgress == 600f) {
                    bar.current = bar.getAverage();
                }

                // The bar and its labels are drawn at baseY, so they slide with the animated
                // value.
                bar.baseY = valueToY(bar.getCurrent());
            }
        }

        this.postInvalidate();
    }

    /**
     * Maps a scaled glucose value linearly onto the chart height, inverted so that larger values
     * sit higher. The range runs from the low threshold minus the target value to the high
     * threshold plus it. For example, with height 400 and range 40 to 440, a scaled value of 240
     * gives y 200.
     */
    public int valueToY(double value) {
        double scaledValue = app.scaleGlucose(value);
        double minY = (app.getLowThreshold() - app.getTargetBg(rangeFlagLow,rangeFlagHigh));
        double maxY = app.getHighThreshold() + app.getTargetBg(rangeFlagLow,rangeFlagHigh);
        return (int) (float) (chartHeight - (float) (chartHeight / (maxY - minY)) * (scaledValue - minY));
    }

    /**
     * These keep the last arguments of loadData, so onSizeChanged can reload the same selection.
     */
    private long date;
    private int range;
    private int filter;
    private boolean rangeFlagLow;
    private boolean rangeFlagHigh;

    public void loadData(long date, int range, int filter, boolean isRangeFlagLow, boolean isRangeFlagHigh) {
        // Without a size, every x from timeToX and every y from valueToY would be 0.
        if (chartWidth == 0 || chartHeight == 0) {
            AppLogger.debug("","AvgOverlay :: loadData --> chart properties not set");
            return;
        }

        // Existing bars keep their bounds and their last shown value, so the animation starts from
        // it, but their sum drops to 0 with count 1. A window that gets no reading this time keeps
        // average 0 and is not drawn.
        for (Integer index : bars.keySet()) {
            OverlayBar bar = bars.get(index);
            bar.setInitialValue(0);
        };
        // Passes the chart height as an int target, but on this float animator the float range
        // 0..600 from ofFloat stays in effect: the animation still runs over Float values 0..600.
        animator.setIntValues(chartHeight);

        this.date = date;
        this.range = range;
        this.filter = filter;
        this.rangeFlagLow = isRangeFlagLow;
        this.rangeFlagHigh = isRangeFlagHigh;
        // This is recomputed here because the range flags just stored change valueToY.
        for (int index = 0; index < thresholds.length; index++) {
            thresholdY[index] = valueToY(thresholds[index]);
        }

        Vector<Integer> itemIds = app.getEventIdsForDays(date, 0, range);
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < itemIds.size(); i++) {
            EventSet event = app.getEvent(itemIds.get(i));
            calendar.setTimeInMillis(event.getTimeMillis());
            GregorianCalendar currentReadingTime = new GregorianCalendar(0, 0, 0, calendar.get(Calendar.HOUR_OF_DAY), 0, 0);
            // The detail at position (3, 0) carries the major index that the filter is matched
            // against.
            LocaleContextActivity localeContextActivity = (LocaleContextActivity) app.getEventDetail(itemIds.get(i), 3, 0);

            if (localeContextActivity == null) {
                // without this detail the event only counts when filter 6 (every event) is selected
                if (filter == 6) {
                    addReadingBars(event);
                }
                continue;
            }

            if (localeContextActivity.getMajorIndex() == filter || filter == 6)
                addReadingBars(event);
        }

        for (Integer index : bars.keySet()) {
            OverlayBar bar = bars.get(index);
            bar.setLabelY(valueToY(bar.getAverage()));
        }
        invalidate();

        // Reset so that the first animator frame's step equals its own value.
        animationProgress = 0;
        animator.start();
        // set unit labels again
        if (app.getSettingAsInt("bgunits") == 1) {
            unitLabel = this.context.getString(R.string.comm_mmolunit) + "/" + this.context.getString(R.string.comm_lunit);
        } else {
            unitLabel = this.context.getString(R.string.comm_mg) + "/" + this.context.getString(R.string.comm_dlunit);
        }
    }

    /**
     * Stores the chart size, then refreshes the five target levels from settings, the last being
     * the high threshold, and then their y positions.
     */
    public void setDimensions(int width, int height) {
        chartWidth = width;
        chartHeight = height;
//        daily meal targets
        thresholds[0] = app.getSettingAsFloat("meterLO");
        thresholds[1] = app.getSettingAsFloat("BeforeMealLowBG");
        thresholds[2] = app.getSettingAsFloat("BeforeMealHighBG");
        thresholds[3] = app.getSettingAsFloat("AfterMealHighBG");
        thresholds[4] = app.getHighThreshold();

        // create thresholdY
        for (int index = 0; index < thresholds.length; index++) {
            thresholdY[index] = valueToY(thresholds[index]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One paint is shared by all text, so size, alignment and typeface are set again before
        // each piece. The typefaces are loaded on every draw.
        Paint paint = new Paint();

        Typeface tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaRegular.otf");
        Typeface tfLight = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaLight.otf");
        paint.setTypeface(tfRegular);

        paint.setColor(textColor);

        for (Integer index : bars.keySet()) {
            OverlayBar bar = bars.get(index);
            // Bars with average 0, such as windows left empty by the latest loadData, are skipped.
            if (bar != null && bar.getAverage()>0) {
                // Draws a strip 2 × lineHeight tall across the bar's window, centred on the
                // animated y.
                canvas.drawRect(bar.getLeft(), bar.getBaseY() - lineHeight, bar.getRight(), bar.getBaseY() + lineHeight, paint);

                // Draw Y Labels
                paint.setTextSize(labelTextSize);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setTypeface(tfRegular);
                // The average word sits right-aligned just left of the window's centre, and the
                // value sits left-aligned just right of it, both a bottom margin above the strip.
                canvas.drawText(avgLabel, (bar.getLeft() + (bar.getRight())) / 2 - textGap, bar.getBaseY() - bottomMargin, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(valueTextSize);
                paint.setTypeface(tfLight);
                canvas.drawText(bar.getLabel(), (bar.getLeft() + (bar.getRight())) / 2 + textGap, bar.getBaseY() - bottomMargin, paint);
            }
        }

        // draw target level y labels
        paint.setTypeface(tfRegular);
        paint.setTextAlign(Paint.Align.RIGHT);

        Rect bounds = new Rect();
        Rect unitBounds = new Rect();

        for (int index = 0; index < thresholds.length; index++) {
            paint.setTextSize(targetTextGap);
            paint.setColor(textColor);

            int temp;
            String val;
            // With bgunits 1 the level shows one fixed decimal. Otherwise it is cut to a whole
            // number, so 177.9 shows as 177.
            if (app.getSettingAsInt("bgunits") == 1) {
                val = AppUtils.formatFloatFixed(thresholds[index], 1);
            } else {
                temp = (int) thresholds[index];
                val = Integer.toString(temp);
            }
            // Measures only the first character; its height places the unit label below.
            paint.getTextBounds(val, 0, 1, bounds);

            canvas.drawText(val, targetTextRightX, thresholdY[index], paint);

            // draw unit labels
            paint.setTextSize(targetUnitTextSize);
            // This is true only for an empty label, such as before the first loadData.
            if (unitLabel.length() - 1 < 0) {
                // set unit labels again
                if (DataManager.getInstance().getSettingAsInt("bgunits") == 1) {
                    unitLabel = this.context.getString(R.string.comm_mmolunit) + "/" + this.context.getString(R.string.comm_lunit);
                } else {
                    unitLabel = this.context.getString(R.string.comm_mg) + "/" + this.context.getString(R.string.comm_dlunit);
                }
            }
            // If measuring throws, the error is logged and this level gets no unit label.
            try {
                paint.getTextBounds(unitLabel, 0, 1, unitBounds);
            } catch (IndexOutOfBoundsException e) {
                AppLogger.error("AvgOverlay","onDraw() :: IndexOutOfBoundsException");
                if(AppLogger.logsEnabled)e.printStackTrace();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).logMessage(
                            4,
                            "ANDROID",
                            26,
                            "EXPANDED_GRAPH :: AvgOverlay :: onDraw :: IndexOutOfBoundsException ");

                }
                continue;
            }
            paint.setColor(unitColor);
            canvas.drawText(unitLabel, targetTextRightX, thresholdY[index] + unitBounds.height() / 2 + bounds.height(), paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the new height is taken; the width stays as setDimensions last received it. The
        // data is then reloaded with the stored selection, so bars and labels match the new size.
        setDimensions(chartWidth, h);
        loadData(date, range, filter,rangeFlagLow,rangeFlagHigh);
    }

    //===============================================================================================
    // Over Lay Bars
    //===============================================================================================
    public class OverlayBar {
        /**
         * Holds the running sum and count of one window's non-zero readings. Count is at least 1
         * for every bar in the map, since bars are stored only after setInitialValue.
         */
        private int count;
        private float total;
        /**
         * This is the value currently shown, which updateAnimation moves toward the average.
         */
        private float current;

        private float baseY;
        private float labelY;
        private float left;
        private float right;

        public float getCurrent() {
            return this.current;
        }

        public String getLabel() {
            // Formats the animated value, not the average, so the number counts toward the average
            // during the animation.
            return AppUtils.formatFloatOneDecimal(current, app.getSettingAsInt("bgunits"));
        }

        public float getBaseY() {
            return baseY;
        }

        public float getAverage() {
            return total / count;
        }

        public float getLeft() {
            return left;
        }

        public float getRight() {
            return right;
        }

        public void setInitialValue(float value) {
            total = value;
            count = 1;
        }

        public void setBounds(float left, float right) {
            this.left = left;
            this.right = right;
        }

        public void setLabelY(float labelY) {
            this.labelY = labelY;
        }

        public void addValue(float value) {
            // A zero sum marks a bar reset by loadData or started from a missing reading, and the
            // value replaces it without raising count; zero values are otherwise ignored. For
            // example, 0, 100, 0, 140 gives sum 240, count 2 and average 120.
            if (total == 0) {
                total = value;

            } else if (value != 0) {
                total += value;
                count++;
            }
        }
    }


}
