// Stand-in for the chart library fork's time series (the fork is not served): x is a time in ms.
package chartdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XYSeriesData {
    /** The series' name (no legend is drawn). */
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeriesData(String title) {
        this.title = title;
    }

    public synchronized void add(Date x, double y) {
        points.add(new double[]{x.getTime(), y});
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
