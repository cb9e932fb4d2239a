// Stand-in for the chart library fork's per-point style hook (the fork is not served).
package chartdata;

import chartstyle.PointShape;

/**
 * Asked by the chart for each point, by its x value: the shape, whether it is drawn, and its
 * colour (0 low, 1 in range, 2 high, 3 low, 4 high as the renderer's level colours; any other
 * value is the colour itself).
 */
public interface PointShapeProvider {
    PointShape getShape(double x);

    boolean isVisible(double x);

    int getColor(double x);
}
