// Stand-in for the chart library fork's chart view (the fork is not served): draws the grid, the
// axes, the labels and each series of its data set with the series' renderer.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import chartdata.SeriesDataSet;
import chartdata.XYSeriesData;
import chartrender.MultipleSeriesRenderer;
import chartrender.PointSeriesRenderer;
import chartstyle.PointShape;

public class GraphicalView extends View {
    private static final int GRID_COLOR = 0x40808080;
    private final SeriesDataSet dataSet;
    private final MultipleSeriesRenderer renderer;
    private final SimpleDateFormat timeFormat;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, SeriesDataSet dataSet, MultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataSet = dataSet;
        this.renderer = renderer;
        this.timeFormat = new SimpleDateFormat(format);
    }

    /** Draws the chart again with the data and settings it holds now. */
    public void repaint() {
        postInvalidate();
    }

    private float toX(double x, float left, float right) {
        return (float) (left + (x - renderer.getXAxisMin()) / (renderer.getXAxisMax() - renderer.getXAxisMin()) * (right - left));
    }

    private float toY(double y, float top, float bottom) {
        return (float) (bottom - (y - renderer.getYAxisMin()) / (renderer.getYAxisMax() - renderer.getYAxisMin()) * (bottom - top));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] margins = renderer.getMargins();
        float top = margins[0], left = margins[1];
        float bottom = getHeight() - margins[2], right = getWidth() - margins[3];
        if (right <= left || bottom <= top || renderer.getXAxisMax() <= renderer.getXAxisMin()
                || renderer.getYAxisMax() <= renderer.getYAxisMin()) {
            return;
        }
        drawGridAndLabels(canvas, left, top, right, bottom);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        for (int s = 0; s < dataSet.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            drawSeries(canvas, dataSet.getSeriesAt(s), renderer.getSeriesRendererAt(s), left, top, right, bottom);
        }
    }

    /** Dotted grid lines every three hours and at a quarter of the value range, with their labels. */
    private void drawGridAndLabels(Canvas canvas, float left, float top, float right, float bottom) {
        paint.setTextSize(renderer.getLabelsTextSize());
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis((long) renderer.getXAxisMin());
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        for (; hour.getTimeInMillis() <= renderer.getXAxisMax(); hour.add(Calendar.HOUR_OF_DAY, 1)) {
            if (hour.getTimeInMillis() < renderer.getXAxisMin() || hour.get(Calendar.HOUR_OF_DAY) % 3 != 0) {
                continue;
            }
            float x = toX(hour.getTimeInMillis(), left, right);
            if (renderer.isShowGrid()) {
                gridPaint();
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (renderer.isShowXLabels()) {
                textPaint(renderer.getXLabelsColor(), Paint.Align.CENTER);
                canvas.drawText(timeFormat.format(new Date(hour.getTimeInMillis())), x, bottom + paint.getTextSize(), paint);
            }
        }
        for (int i = 0; i <= 4; i++) {
            double value = renderer.getYAxisMin() + i * (renderer.getYAxisMax() - renderer.getYAxisMin()) / 4;
            float y = toY(value, top, bottom);
            if (renderer.isShowGrid()) {
                gridPaint();
                canvas.drawLine(left, y, right, y, paint);
            }
            if (renderer.isShowYLabels()) {
                textPaint(renderer.getYLabelsColor(), Paint.Align.RIGHT);
                canvas.drawText(String.valueOf(Math.round(value)), left - 2, y, paint);
            }
        }
    }

    private void gridPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(GRID_COLOR);
        paint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
    }

    private void textPaint(int color, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setTextAlign(align);
    }

    /** The points in time order joined by a dotted line in the series colour, then each point. */
    private void drawSeries(Canvas canvas, XYSeriesData series, PointSeriesRenderer style,
                            float left, float top, float right, float bottom) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < series.getItemCount(); i++) {
            if (style.isVisible(series.getX(i))) {
                points.add(new double[]{series.getX(i), series.getY(i)});
            }
        }
        Collections.sort(points, (a, b) -> Double.compare(a[0], b[0]));
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        Path line = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = toX(points.get(i)[0], left, right), y = toY(points.get(i)[1], top, bottom);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(style.getColor());
        paint.setPathEffect(new DashPathEffect(new float[]{4, 6}, 0));
        canvas.drawPath(line, paint);
        paint.setPathEffect(null);
        paint.setStyle(style.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        float size = style.getPointSize();
        for (double[] point : points) {
            float x = toX(point[0], left, right), y = toY(point[1], top, bottom);
            paint.setColor(style.getPointColor(point[0]));
            if (style.getShape(point[0]) == PointShape.DIAMOND) {
                Path diamond = new Path();
                diamond.moveTo(x, y - size);
                diamond.lineTo(x - size, y);
                diamond.lineTo(x, y + size);
                diamond.lineTo(x + size, y);
                diamond.close();
                canvas.drawPath(diamond, paint);
            } else {
                canvas.drawCircle(x, y, size, paint);
            }
        }
        canvas.restore();
    }
}
