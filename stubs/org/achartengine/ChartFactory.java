// Stand-in for the chart library fork's factory (the fork is not served): makes the chart views.
package org.achartengine;

import android.content.Context;

import chartdata.SeriesDataSet;
import chartrender.MultipleSeriesRenderer;

public class ChartFactory {

    /** A chart of the data set over time: x values are times in ms, labelled with the given format. */
    public static GraphicalView getTimeChartView(Context context, SeriesDataSet dataSet,
                                                 MultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataSet, renderer, format);
    }
}
