// Stand-in for the chart library fork's point shapes (the fork is not served): the shapes the app asks for.
package chartstyle;

public enum PointShape {
    CIRCLE, DIAMOND
}
