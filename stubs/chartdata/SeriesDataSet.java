// Stand-in for the chart library fork's data set (the fork is not served): the series of one chart.
package chartdata;

import java.util.ArrayList;
import java.util.List;

public class SeriesDataSet {
    private final List<XYSeriesData> series = new ArrayList<>();

    public void addSeries(XYSeriesData data) {
        series.add(data);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeriesData getSeriesAt(int index) {
        return series.get(index);
    }
}
