/*
 * Converts chart data to pixel positions and draws triangle markers on a canvas for the strip
 * view. Times map linearly across a 25-hour axis whose left edge lies an hour before midnight.
 * Values map into a panel, leaving a label's height free at the top.
 */
package app.chart.options;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Calendar;

/**
 * Geometry of the insulin and carb strip (OverlayView): triangles, times and values to pixels.
 */
class GraphMath {

    private static final long HOUR = 3600000L;
    /** The chart's time axis: 23:00 of the day before to 23:59:59 (ModalDayFragment). */
    private static final long AXIS_SPAN = 25 * HOUR - 1000;

    /** A triangle of width w and height h with its tip at (x, y), pointing up or (pointUp false) down. */
    static void drawTriangle(int x, int y, int w, int h, boolean pointUp, Paint paint, Canvas canvas) {
        // Screen y grows downward, so an upward tip puts the base h pixels below y. Using w / 2f
        // keeps odd widths centred.
        int base = pointUp ? y + h : y - h;
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x - w / 2f, base);
        path.lineTo(x + w / 2f, base);
        path.close();
        canvas.drawPath(path, paint);
    }

    /** The time of day of timeMillis as an offset on a dayWidth wide time axis (as OverlayView.timeToX). */
    static float timeToOffset(long timeMillis, int dayWidth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Only the time of day counts; the date of timeMillis is dropped.
        long timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * HOUR + calendar.get(Calendar.MINUTE) * 60000L
                + calendar.get(Calendar.SECOND) * 1000L;
        // Adding an hour skips the 23:00 lead-in. With dayWidth 900, 12:00 gives 900 × 13 h / (25
        // h − 1 s) ≈ 468.0, and 00:00 gives about 36.0.
        return (float) dayWidth * (timeOfDay + HOUR) / AXIS_SPAN;
    }

    /**
     * The y offset of value in a panel of panelHeight: min at the bottom, max textSize below the
     * top (room for the value's label); values outside min..max stay at the edges.
     */
    static float scaleValue(float value, float min, float max, float panelHeight, float textSize) {
        // Equal or inverted limits give share 1, the top position. Example: min 40, max 400,
        // height 200, textSize 20 and value 220 give share 0.5, so y is 200 − 0.5 × 180 = 110.
        float share = max > min ? (value - min) / (max - min) : 1f;
        share = Math.max(0f, Math.min(1f, share));
        return panelHeight - share * (panelHeight - textSize);
    }
}
