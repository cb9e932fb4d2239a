/*
 * Lists the two marker shapes a day chart can draw for a reading.
 */
package app.chart;

/**
 * The shape of a reading's point on the day charts: a meter reading is a circle, a manual one a
 * diamond.
 */
public enum PointShape {
    CIRCLE, DIAMOND
}
