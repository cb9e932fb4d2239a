// Stand-in for the chart library fork's chart renderer (the fork is not served): ranges, margins, grid, labels.
package chartrender;

import java.util.ArrayList;
import java.util.List;

public class MultipleSeriesRenderer {
    private final List<PointSeriesRenderer> renderers = new ArrayList<>();
    private boolean showGrid;
    private int axesColor = 0xFFBBBBBB;
    private int xLabelsColor = 0xFFBBBBBB;
    private int yLabelsColor = 0xFFBBBBBB;
    private int[] margins = {20, 30, 10, 20};
    private boolean panX = true, panY = true, zoomX = true, zoomY = true;
    private boolean showXLabels = true, showYLabels = true, showLegend = true, zoomButtonsVisible;
    private double xMin, xMax, yMin, yMax;
    // The chart's own pan, zoom, legend, zoom buttons and scroll mode are kept only: none is drawn here.
    private boolean inScroll;
    private float labelsTextSize = 10;

    public void addSeriesRenderer(PointSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public PointSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }
    public boolean isShowGrid() { return showGrid; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setYLabelsColor(int color) { yLabelsColor = color; }
    public int getYLabelsColor() { return yLabelsColor; }
    /** Top, left, bottom and right, in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setShowXLabels(boolean show) { showXLabels = show; }
    public boolean isShowXLabels() { return showXLabels; }
    public void setShowYLabels(boolean show) { showYLabels = show; }
    public boolean isShowYLabels() { return showYLabels; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setXAxisMin(double min) { xMin = min; }
    public double getXAxisMin() { return xMin; }
    public void setXAxisMax(double max) { xMax = max; }
    public double getXAxisMax() { return xMax; }
    public void setYAxisMin(double min) { yMin = min; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMax(double max) { yMax = max; }
    public double getYAxisMax() { return yMax; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
}
