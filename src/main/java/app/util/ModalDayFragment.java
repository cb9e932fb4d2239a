/*
 * Plots glucose readings from a span of days on one scatter chart whose X axis covers a single
 * day, with a ChartOverlay on top for choosing a day. setupDays has to run before the view is
 * built, because the task posted from onCreateView selects a day out of dayTimes. onCreateView
 * creates the overlay and then createChart, which fills the series through loadReadings and maps
 * each point's time to an event id so the shape and color callbacks can look the event up.
 * applyDisplaySettings reloads the series and restyles the points and Y range when the filter or
 * color mode changes. The range flags and initial index are static and are therefore shared by
 * every instance.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import chartstyle.PointShape;

import chartdata.PointShapeProvider;
import chartdata.SeriesDataSet;
import chartdata.XYSeriesData;

import chartrender.MultipleSeriesRenderer;
import chartrender.PointSeriesRenderer;

public class ModalDayFragment extends Fragment implements ActivityCallbacks {

    /**
     * With 6, loadReadings keeps each drawable reading whatever its locale record says; any other
     * value keeps only readings whose locale record has that major index.
     */
    private int filterMode = 6;
    /**
     * 1 picks the low_tr, inrange_tr and high_tr colors and 2 picks low, inrange and high;
     * applyDisplaySettings leaves the colors unchanged for any other value.
     */
    private int colorMode = 1;

    private int dayCount;

    /**
     * setupDays fills these arrays from oldest to newest day, and the same index refers to the
     * same day in dayNumbers, dayLabels and dayTimes.
     */
    private String [] dayNumbers;
    private String [] dayLabels;

    private long [] dayTimes;

    private long startMillis;
    private long selectedMillis;

    /**
     * Holds the index exactly as passed to selectDay, before it is clamped.
     */
    private int selectedIndex;

    private View rootView;

    private GraphicalView graphView;
    XYSeriesData dataSeries;

    private PointSeriesRenderer pointStyle;
    /**
     * Maps a reading's time of day, in millis on the fixed anchor date, to its event's unit code,
     * which the shape provider passes to getEvent. Readings from different days at the same clock
     * time share one key, so the one handled later in the loop wins.
     */
    private HashMap<Double, Integer> readingIdByTime = new HashMap<>();
    private DataManager appSession = DataManager.getInstance();

    /**
     * Both stay 0 until the task posted in onCreateView measures graphView.
     */
    private int chartHeight;
    private int chartWidth;

    private ChartOverlay chartView;
    private MultipleSeriesRenderer chartRenderer;

    /**
     * Static, so newInstanceWithState and applyDisplaySettings change them for every instance, and
     * a later newInstance keeps whatever was set last.
     */
    private static boolean useLocalRange = false;
    private static boolean useOffsetRange = false;
    /**
     * -1 makes the posted task in onCreateView select the last day, which is the start day.
     */
    private static int initialIndex = -1;

    // Read the readings from the start date
    private void loadReadings(int filterMode) {

        // Until createChart has built the series this returns at once, so calls from
        // applyDisplaySettings before the view exists change only the mode fields.
        if(dataSeries == null) {
            return;
        }

        dataSeries.clear();

        Vector events = appSession.getEventIdsForDays(startMillis, 0, dayCount);

        // First we add the glucose readings
        Calendar timeTemp = Calendar.getInstance();
        for (int i = 0; i < events.size(); i++) {
            EventSet event = appSession.getEvent((int) events.get(i));
            timeTemp.setTimeInMillis(event.getTimeMillis());
            // Only hour, minute and second are carried over onto a fixed year-0 date, so readings
            // from every day land in the same 24-hour span of the X axis.
            GregorianCalendar time = new GregorianCalendar(0,0,0, // year, month, day
                    timeTemp.get(Calendar.HOUR_OF_DAY), // hour
                    timeTemp.get(Calendar.MINUTE), // minute
                    timeTemp.get(Calendar.SECOND)); // second

            GlucoseRecord gluc = (GlucoseRecord) appSession.getEventDetail((int)events.get(i), 1, 0);
            LocaleContextActivity localeRecord = (LocaleContextActivity)appSession.getEventDetail((int) events.get(i), 3, 0);

            if (gluc != null) {
                // The entry is made before the kind and filter checks, so events that end up
                // without a point still get a key.
                readingIdByTime.put((double) time.getTimeInMillis(), event.getUnitCode());
                double glucValue = gluc.getGlucose();

                // Only kinds 0 and 1 become points; other glucose events keep their map entry but
                // add nothing to the series.
                if(event.computeKind() == 0 ||
                        event.computeKind() == 1) { // Reading
                    glucValue = appSession.scaleGlucose(glucValue);

                    // An event without a locale record is plotted only when filterMode is 6.
                    if (localeRecord != null) {
                        if (localeRecord.getMajorIndex() == filterMode || filterMode == 6) {
                            dataSeries.add(time.getTime(), glucValue);
                        }
                    }
                    else if (filterMode == 6)
                    {
                        dataSeries.add(time.getTime(), glucValue);
                    }
                }
            }
        }
    }

    private GraphicalView createChart() {
        // The series has to exist before loadReadings runs, since that method returns early while
        // it is null.
        dataSeries = new XYSeriesData("Readings");

        loadReadings(filterMode);

        SeriesDataSet dataSet = new SeriesDataSet();
        dataSet.addSeries(dataSeries);

        // Readings renderer
        pointStyle = new PointSeriesRenderer();
        pointStyle.setColor(getResources().getColor(R.color.chart_dotted_line));

        pointStyle.setPointSize(getResources().getDimension(R.dimen.chart_point_size));
        pointStyle.setShape(PointShape.CIRCLE);
        pointStyle.setColors( getResources().getColor(R.color.low_tr),
                getResources().getColor(R.color.inrange_tr),
                getResources().getColor(R.color
                .high_tr) );
        pointStyle.setShapeProvider(new PointShapeProvider () {

            @Override
            public PointShape getShape(double time) {
                // The lookup uses the double time the chart passes back, so it hits only when that
                // equals the key stored in loadReadings.
                Integer id = readingIdByTime.get(time);
                if(id != null) {
                    EventSet ev = appSession.getEvent(id);
                    // A negative record type draws a diamond; every other case, including a time
                    // with no mapped event, draws a circle.
                    if(ev != null && ev.getRecordType() < 0) {
                        return PointShape.DIAMOND;
                    }
                }
                return PointShape.CIRCLE;
            }

            @Override
            public boolean isVisible(double time) {
                return true;
            }

            @Override
            public int getColor(double time) {
                // The color is the session's level for the event; a time with no mapped event, or
                // an id whose event is null, falls back to white and logs a debug line.
                Integer id = readingIdByTime.get(time);
                if(id != null) {
                    EventSet ev = appSession.getEvent(id);

                    if(ev != null) {
                        return appSession.getEventLevel(ev);
                    }
                }

                AppLogger.debug("", "Chart glucose level calculation miss match");
                return Color.WHITE;
            }

        });
        pointStyle.setFillPoints(true);

        chartRenderer = new MultipleSeriesRenderer();
        chartRenderer.addSeriesRenderer(pointStyle);
        chartRenderer.setShowGrid(true);

        chartRenderer.setAxesColor(Color.TRANSPARENT);
        chartRenderer.setXLabelsColor(Color.TRANSPARENT);
        chartRenderer.setYLabelsColor(Color.TRANSPARENT);
        // With zero margins and the axes, labels and legend hidden, only the grid and the points
        // stay visible.
        chartRenderer.setMargins(new int[] {0, 0, 0, 0});
        chartRenderer.setPanEnabled(false, false);
        chartRenderer.setZoomEnabled(false, false);
        chartRenderer.setShowXLabels(false);
        chartRenderer.setShowYLabels(false);
        chartRenderer.setShowLegend(false);
        chartRenderer.setZoomButtonsVisible(true);

        // The Y range pads the thresholds by the target on both sides; for example low 70, high
        // 180 and target 100 give 70-100 = -30 up to 180+100 = 280.
        chartRenderer.setYAxisMin(appSession.getLowThreshold() - appSession.getTargetBg(useLocalRange, useOffsetRange));
        chartRenderer.setYAxisMax(appSession.getHighThreshold() + appSession.getTargetBg(useLocalRange, useOffsetRange));

        // The X range covers the time of one day only;
        // the year, month and day do not matter.
        GregorianCalendar start = new GregorianCalendar(0, 0, 0, -1, 0, 0);
        // A lenient calendar rolls hour -1 back to 23:00 of the previous day, so the axis starts
        // one hour before midnight of the anchor date and ends at 23:59:59 on it.
        chartRenderer.setXAxisMin(start.getTimeInMillis());
        GregorianCalendar end = new GregorianCalendar(0, 0, 0, 23, 59, 59);
        chartRenderer.setXAxisMax(end.getTimeInMillis());

        chartRenderer.setInScroll(true);
        graphView = ChartFactory.getTimeChartView( getContext(), dataSet, chartRenderer,  "hh:mm:ss");

        chartRenderer.setLabelsTextSize(10);

        // chartView must already exist here; onCreateView creates it before calling createChart.
        chartView.setValueRange(chartRenderer.getYAxisMin(), chartRenderer.getYAxisMax());
        return graphView;
    }

    /**
     * Leaves the static range flags and initial index as an earlier newInstanceWithState left
     * them.
     */
    public static final ModalDayFragment newInstance(Context context) {
        ModalDayFragment fragment = new ModalDayFragment();
        return fragment;
    }

    public static final ModalDayFragment newInstanceWithState(Context context,
                                                              int initialIndex, boolean useLocalRange,
                                                              boolean useOffsetRange) {
        // These are static fields rather than fragment arguments, so they hold for whichever
        // instance is created next and are not kept per instance.
        ModalDayFragment.initialIndex = initialIndex;
        ModalDayFragment.useLocalRange = useLocalRange;
        ModalDayFragment.useOffsetRange = useOffsetRange;
        ModalDayFragment fragment = new ModalDayFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(chartView != null) {
            // Before onCreateView the overlay is null, so a resume at that point does nothing.
            chartView.refreshAdapter();
        }
    }

    /**
     * Stores the modes, reloads the series with the new filter, swaps the three point colors,
     * recomputes the Y range, repaints, and finally passes the same settings to the overlay. Each
     * step checks its object for null, so a call made before onCreateView only updates the fields.
     */
    public void applyDisplaySettings(int filterMode, int colorMode, boolean useLocalRange, boolean useOffsetRange) {

        this.filterMode = filterMode;
        this.colorMode = colorMode;
        // Both names refer to static fields, so this assignment reaches every instance.
        this.useOffsetRange = useOffsetRange;
        this.useLocalRange = useLocalRange;

        loadReadings(filterMode);

        if(colorMode == 2) {
            if(pointStyle != null) {
                pointStyle.setColors( getResources().getColor(R.color.low),
                        getResources().getColor(R.color.inrange),
                        getResources().getColor(R.color.high) );
            }
        }
        else if (colorMode == 1){
            if(pointStyle != null) {
                pointStyle.setColors( getResources().getColor(R.color.low_tr),
                        getResources().getColor(R.color.inrange_tr),
                        getResources().getColor(R.color.high_tr) );
            }
        }

        if(chartRenderer != null) {
            chartRenderer.setYAxisMin(appSession.getLowThreshold() - appSession.getTargetBg(useLocalRange,useOffsetRange));
            chartRenderer.setYAxisMax(appSession.getHighThreshold() + appSession.getTargetBg(useLocalRange,useOffsetRange));
        }

        if(graphView != null) {
            // Repaints so that the reloaded series, the new colors and the new range are drawn.
            graphView.repaint();
        }

        if(chartView != null) {
            chartView.setOptions(filterMode, colorMode, useLocalRange, useOffsetRange);
        }
    }

    public void clearChart() {
        if(chartView != null) {
            chartView.dismissDialog();
        }
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public String[] getDayNumbers() {
        return dayNumbers;
    }

    public String[] getDayLabels() {
        return dayLabels;
    }

    public long getSelectedTime() {
        // Because selectedIndex keeps the unclamped value, an index past the end returns -1 here
        // even though selectDay clamped it.
        if(selectedIndex >= 0 && selectedIndex < dayTimes.length)
            return dayTimes[selectedIndex];
        else
            return -1;
    }

    public long getTimeAt(int index) {
        if(dayTimes == null || index < 0 || index >= dayTimes.length) {
            return -1;
        }
        else {
            return dayTimes[index];
        }
    }

    public String getSelectedDateText() {
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTimeInMillis(selectedMillis);
        return formatDate(selectedCalendar);
    }

    public String formatDate(Calendar calendar) {
        Locale current = Locale.getDefault();
        Locale mylocale;
        if(!DataManager.getInstance().getCurrentLocale().getScript().isEmpty()){
            mylocale = new Locale.Builder().setLanguage(DataManager.getInstance().getCurrentLocale().getLanguage()).setRegion(current.getCountry()).setScript(DataManager.getInstance().getCurrentLocale().getScript()).build();
        } else{
            mylocale = new Locale(DataManager.getInstance().getCurrentLocale().getLanguage(), current.getCountry());
        }
        // DateUtils formats with the process default locale, so the default is switched to the
        // app's language (and its script, if it has one) plus the device's country, and is
        // restored right after. The result shows an abbreviated weekday and a date with no year.
        Locale.setDefault(mylocale);
        String dateString = DateUtils.formatDateTime(getContext(),
                calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
        Locale.setDefault(current);

        return dateString;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * Walks back one day at a time from startMillis while filling the arrays from the end, so the
     * last index is the start day; dayCount 3 starting on the 10th gives dayNumbers
     * {"8","9","10"}. Each entry in dayTimes keeps the time of day of startMillis.
     */
    public void setupDays(long startMillis, int dayCount) {
        this.startMillis = startMillis;
        this.dayCount = dayCount;

        selectedMillis = startMillis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);

        dayNumbers = new String[dayCount];
        dayLabels = new String[dayCount];
        dayTimes = new long[dayCount];

        for(int i=0; i<dayCount; i++) {

            int date = calendar.get(Calendar.DAY_OF_MONTH);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            int month = calendar.get(Calendar.YEAR);
            if((date == day) || (date == month)) {
                AppLogger.verbose("WHEEL", " Happy Weekend !! " + date + " satday :" + day + " sunday " + month);
            }

            dayNumbers[dayCount-i-1] = Integer.toString(date);
            dayTimes[dayCount-i-1] = calendar.getTimeInMillis();

            // Names come from the app's current locale rather than the default; getShortWeekdays
            // is indexed by DAY_OF_WEEK (1 to 7) and getMonths by MONTH (0 to 11), which gives
            // labels such as "Mon, March 10".
            DateFormatSymbols dateFormatSymbols= new DateFormatSymbols(DataManager.getInstance().getCurrentLocale());

            String dayLabel = dateFormatSymbols.getShortWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)] +
                    ", " + dateFormatSymbols.getMonths()[calendar.get(Calendar.MONTH)] + " " + date ;

            dayLabels[dayCount-i-1] =  dayLabel;

            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    /**
     * Only the upper bound is clamped, to the last day; the overlay is then moved to that day
     * along with the current modes and range flags.
     */
    public void selectDay(int index) {
        selectedIndex = index;
        if (index >= dayTimes.length) {
            index = dayTimes.length - 1;
        }
        selectedMillis = dayTimes[index];

        if(chartView != null) {
            chartView.setDateTime(dayTimes[index], colorMode, filterMode, useLocalRange, useOffsetRange);
        }
    }

    public void highlightReading(int index) {
        if(chartView != null) {
            chartView.selectDay(index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.chartfragment_layout, container, false);

        RelativeLayout chartContainer = (RelativeLayout) rootView.findViewById(R.id.chart_container);
        RelativeLayout chartContainerRoot = (RelativeLayout) rootView.findViewById(R.id.chart_container_root);

        NumberPicker dayPicker = (NumberPicker) rootView.findViewById(R.id.dayPicker);

        // The overlay has to exist before createChart, which hands it the Y range.
        chartView = new ChartOverlay(getContext(), rootView, useLocalRange, useOffsetRange);

        graphView = createChart();

        // The chart goes in at index 0 of its container and the overlay at index 1 of the root
        // container.
        chartContainer.addView(graphView, 0);
        chartContainerRoot.addView(chartView, 1);

        // Posted so that it runs after layout, once graphView has its measured size; read before
        // then, both values would be 0.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                chartWidth = graphView.getWidth();
                chartHeight = graphView.getHeight();
                chartView.setViewport(graphView.getWidth(), graphView.getHeight());
                if(initialIndex < 0) {
                    selectDay(dayTimes.length-1); // Start from right.
                }
                else {
                    selectDay(initialIndex); // Start from selected day
                }
                ((MainActivity)appSession.getContext()).UpdateChartHeightWidth(graphView.getWidth(), graphView.getHeight());
            }
        });

        return rootView;
    }
}
