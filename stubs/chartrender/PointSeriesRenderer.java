// Stand-in for the chart library fork's series renderer (the fork is not served): how one series is drawn.
package chartrender;

import chartdata.PointShapeProvider;
import chartstyle.PointShape;

public class PointSeriesRenderer {
    private int color = 0xFF0000FF;
    private float pointSize = 3;
    private PointShape shape = PointShape.CIRCLE;
    private int[] levelColors;
    private PointShapeProvider shapeProvider;
    private boolean fillPoints;

    public void setColor(int color) {
        this.color = color;
    }

    /** The colour of the line that joins the points. */
    public int getColor() {
        return color;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setShape(PointShape shape) {
        this.shape = shape;
    }

    /** The colours of the glucose levels low, in range and high. */
    public void setColors(int low, int inRange, int high) {
        levelColors = new int[]{low, inRange, high, low, high};
    }

    public void setShapeProvider(PointShapeProvider shapeProvider) {
        this.shapeProvider = shapeProvider;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public PointShape getShape(double x) {
        return shapeProvider != null ? shapeProvider.getShape(x) : shape;
    }

    public boolean isVisible(double x) {
        return shapeProvider == null || shapeProvider.isVisible(x);
    }

    /** A point's colour: the provider's level as a level colour, any other value as a colour. */
    public int getPointColor(double x) {
        if (shapeProvider == null) {
            return color;
        }
        int value = shapeProvider.getColor(x);
        if (levelColors != null && value >= 0 && value < levelColors.length) {
            return levelColors[value];
        }
        return value;
    }
}
