/*
 * Declares a source of Point values looked up by an integer index.
 */
package app.util;

import android.graphics.Point;

public interface PointProvider {
    Point getPoint(int index);
}
