/*
 * Fragment that draws a DayChartView for a list of display items, handed in through setChartData
 * before its view is created. onCreateView sorts those items by event time and gives them to a new
 * chart. 400 ms after activity creation, it sets the chart's vertical range from the smallest and
 * largest scaled glucose values and applies the stored zoom and display settings. updateZoomRange
 * stores new settings and forwards them to the chart once it exists.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import app.model.EventSet;
import app.model.GlucoseRecord;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ZoomChartFragment extends Fragment implements ActivityCallbacks {

    private DataManager dataStore;
    private DayChartView chartView;
    /**
     * Defaults used until setChartData or updateZoomRange replaces them.
     */
    private int zoomStart = 6, zoomEnd = 1;
    private boolean showAverage, showMarkers;
    private Vector<DisplayItem> points = null;
    private View rootView;


    /**
     * The context argument is not used; chart data must be supplied separately through
     * setChartData.
     */
    public static final ZoomChartFragment newInstance(Context context) {
        ZoomChartFragment fragment = new ZoomChartFragment();

        return fragment;
    }

    /**
     * Sorts the caller's vector in place, ascending by event time. Collections.sort is stable, so
     * points with equal times keep their relative order.
     */
    private void sortByTime() {
        if (points != null && points.size() > 0) {
            Collections.sort(points, new Comparator<DisplayItem>() {
                @Override
                public int compare(final DisplayItem a, final DisplayItem b) {
                    EventSet val1 = dataStore.getEvent(a.getColumn());
                    EventSet val2 = dataStore.getEvent(b.getColumn());
                    if (val1.getTimeMillis() < val2.getTimeMillis())
                        return -1;
                    else if (val1.getTimeMillis() == val2.getTimeMillis())
                        return 0;
                    else
                        return 1;
                }
            }
            );
        }
    }

    /**
     * Returns the largest scaled glucose value, with 0 meaning "no value yet", e.g. scaled values
     * 5.2, 7.8 and 6.1 give 7.8. Points without a glucose record are skipped, and the result is 0
     * when none has one.
     */
    public double maxGlucose() {
        GlucoseRecord rec;
        double max = 0, tmp;
        double v;
        for (DisplayItem c : points) {
            rec = (GlucoseRecord) dataStore.getEventDetail(c.getColumn(), 1, 0);

            if (rec != null) {
                v = rec.getGlucose();
                tmp = dataStore.scaleGlucose(v);

                if (max == 0 || tmp > max)
                    max = tmp;
            }
        }
        return max;
    }

    /**
     * Mirror of maxGlucose for the smallest value; because 0 marks "unset", scaled 5.2 and 7.8
     * give 5.2, and no records give 0.
     */
    public double minGlucose() {
        GlucoseRecord rec;
        double min = 0, tmp;
        double v;
        for (DisplayItem c : points) {
            rec = (GlucoseRecord) dataStore.getEventDetail(c.getColumn(), 1, 0);

            if (rec != null) {
                v = rec.getGlucose();
                tmp = dataStore.scaleGlucose(v);

                if (min == 0 || tmp < min)
                    min = tmp;
            }
        }
        return min;
    }

    /**
     * Only stores the values. They take effect when onCreateView builds the chart and the delayed
     * task runs, so this must be called before the view is created.
     */
    public void setChartData(Vector<DisplayItem> chartPoints, int start, int end, boolean average, boolean markers) {
        points = chartPoints;
        zoomStart = start;
        zoomEnd = end;
        showAverage = average;
        showMarkers = markers;
    }

    public void updateZoomRange(int start, int end, boolean showAverage, boolean showMarkers) {

        zoomStart = start;
        zoomEnd = end;
        this.showAverage = showAverage;
        this.showMarkers = showMarkers;
        // Before onCreateView there is no chart, so the values are only stored and applied later
        // by the delayed task.
        if (chartView != null) {
            chartView.updateLayout(start, end, showAverage, showMarkers);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        (rootView).postDelayed(new Runnable() {

            @Override
            public void run() {
                chartView.setRange(minGlucose(), maxGlucose());
                chartView.setSize(chartView.getWidth(), chartView.getHeight());
                updateZoomRange(zoomStart, zoomEnd, showAverage, showMarkers);
            }
        }, 400);// 0.4 second after loading itself, this runs


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zoom_fragment_layout, container, false);

        RelativeLayout chartContainer = rootView.findViewById(R.id.chart_container);
        // The data manager must be set before sortByTime, because the comparator looks up each
        // point's event through it.
        dataStore = DataManager.getInstance();
        sortByTime();

        chartView = new DayChartView(getActivity(), this, rootView);
        chartView.setPoints(points);
        // Index 0 places the chart beneath any views already in the container.
        chartContainer.addView(chartView,0);

        return rootView;
    }



}
