/*
 * Displays a bitmap through one Matrix, which onMeasure resets to fit the view and center the
 * bitmap. The user can then pinch-zoom between minZoom and maxZoom and drag to pan. A
 * ScaleGestureDetector sees every touch first and its listener scales the matrix, while the touch
 * listener applies pan deltas. Both clamp translation with maxTranslateX and maxTranslateY, which
 * onMeasure and onScale recompute from the fit size, the offsets and the zoom. setImageBitmap must
 * run before a measure pass, because the fit scale divides by the bitmap size.
 */
package com.soltetix.contour.reportview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 *
 * This class provides Zooming functionality for the image
 *
 */
public class ZoomableImageView extends ImageView {

    Matrix imageMatrix = new Matrix();
    /**
     * 0 when no finger is down, 1 for a single-finger drag, and 2 once a second pointer or a pinch
     * begins.
     */
    int touchMode = 0;
    /**
     * lastTouch is the previous point, used for pan deltas; downPoint is where the gesture began,
     * used for the tap test.
     */
    PointF lastTouch = new PointF();
    PointF downPoint = new PointF();
    /**
     * Zoom is relative to the fit scale set in onMeasure, so a zoom of 1 shows the whole bitmap.
     */
    float minZoom = 1;
    float maxZoom = 4;
    float currentZoom = minZoom;
    ScaleGestureDetector scaleDetector;
    Context context;

    float[] matrixValues;
    /**
     * Pan limits: on each axis, the matrix translation is kept between minus this value and zero.
     */
    float maxTranslateX, maxTranslateY;
    float fitWidth, fitHeight;
    /**
     * Half the empty margin on each axis at zoom 1, which centers the bitmap.
     */
    float offsetX, offsetY;

    float bitmapWidth;
    float bitmapHeight;

    float viewWidth;
    float viewHeight;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // onMeasure replaces this translation with the fit scale and the centering offsets.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // The MATRIX scale type makes ImageView draw with imageMatrix instead of its own scaling.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // The detector sees each event first, so onScaleBegin can set touchMode to 2
                // before the switch runs.
                scaleDetector.onTouchEvent(motionEvent);

                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF currentPoint = new PointF(
                        motionEvent.getX(),
                        motionEvent.getY());

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(motionEvent.getX(), motionEvent.getY());
                        downPoint.set(lastTouch);
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;

                        int xDiff = (int) Math.abs(currentPoint.x - downPoint.x);
                        int yDiff = (int) Math.abs(currentPoint.y - downPoint.y);

                        // For example, a touch down at (100, 100) and up at (102, 101) moves 2 and
                        // 1 pixels, so it counts as a click.
                        if ((xDiff < 3) && (yDiff < 3)) {
                            performClick();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouch.set(motionEvent.getX(), motionEvent.getY());
                        downPoint.set(lastTouch);
                        touchMode = 2;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // At zoom 1 a single finger does not pan, while two-finger moves pan at
                        // any zoom.
                        if (touchMode == 2
                                || touchMode == 1 && currentZoom > minZoom) {
                            float deltaX = currentPoint.x - lastTouch.x;
                            float deltaY = currentPoint.y - lastTouch.y;
                            float scaleWidth = Math.round(fitWidth * currentZoom);
                            float scaleHeight = Math.round(fitHeight * currentZoom);
                            // When the scaled image is narrower than the view, only vertical
                            // panning is allowed; when it is shorter, only horizontal; otherwise
                            // both.
                            if (scaleWidth < viewWidth) {
                                deltaX = 0;
                                // Limits the delta so the translation ends between minus
                                // maxTranslateY and zero. With y at -50 and a delta of 80, the sum
                                // 30 is positive, so the delta becomes 50 and y ends at 0.
                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -maxTranslateY)
                                    deltaY = -(y + maxTranslateY);
                            } else if (scaleHeight < viewHeight) {
                                deltaY = 0;
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -maxTranslateX)
                                    deltaX = -(x + maxTranslateX);
                            } else {
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -maxTranslateX)
                                    deltaX = -(x + maxTranslateX);

                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -maxTranslateY)
                                    deltaY = -(y + maxTranslateY);
                            }

                            imageMatrix.postTranslate(deltaX, deltaY);
                            lastTouch.set(currentPoint.x, currentPoint.y);
                        }
                        break;
                }

                setImageMatrix(imageMatrix);
                invalidate();
                return true; // indicate event was handled
            }
        });
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks a pinch so that the move handling in the touch listener treats it as a
            // two-finger gesture.
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();

            float origScale = currentZoom;
            // Clamps the zoom and recomputes the factor so the zoom lands exactly on the limit. At
            // 3.5 with a factor of 1.5 the zoom would reach 5.25, so it becomes 4 and the factor
            // becomes 4 / 3.5, about 1.14.
            currentZoom = currentZoom * mScaleFactor;

            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // These reduce to fitWidth times zoom minus viewWidth. With a 1080-wide view, no
            // horizontal margin and zoom 2, the limit is 1080.
            maxTranslateX = viewWidth * currentZoom - viewWidth - 2 * offsetX * currentZoom;
            maxTranslateY = viewHeight * currentZoom - viewHeight - 2 * offsetY * currentZoom;

            // If the zoomed image still fits the view on either axis, it scales about the view
            // center. Otherwise it scales about the pinch focus, so the content under the fingers
            // stays in place.
            if ((fitWidth * currentZoom <= viewWidth)
                    || (fitHeight * currentZoom <= viewHeight)) {
                imageMatrix.postScale(
                        mScaleFactor,
                        mScaleFactor,
                        viewWidth / 2,
                        viewHeight / 2);
                // Only when shrinking is the translation pulled back inside the limits, and only
                // on one axis: vertical if the rounded width is under the view width, horizontal
                // otherwise.
                if (mScaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        if (Math.round(fitWidth * currentZoom) < viewWidth) {

                            if (y < -maxTranslateY)
                                imageMatrix.postTranslate(
                                        0,
                                        -(y + maxTranslateY));
                            else if (y > 0)

                                imageMatrix.postTranslate(
                                        0,
                                        -y);
                        } else {
                            if (x < -maxTranslateX)
                                imageMatrix.postTranslate(
                                        -(x + maxTranslateX),
                                        0);
                            else if (x > 0)
                                imageMatrix.postTranslate(
                                        -x,
                                        0);
                        }
                    }
                }
            } else {
                imageMatrix.postScale(
                        mScaleFactor,
                        mScaleFactor,
                        detector.getFocusX(),
                        detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                // After shrinking about the focus, both axes are pulled back inside the pan
                // limits.
                if (mScaleFactor < 1) {
                    if (x < -maxTranslateX) {
                        imageMatrix.postTranslate(
                                -(x + maxTranslateX),
                                0);
                    } else if (x > 0) {
                        imageMatrix.postTranslate(
                                -x,
                                0);
                    }

                    if (y < -maxTranslateY) {
                        imageMatrix.postTranslate(
                                0,
                                -(y + maxTranslateY));
                    } else if (y > 0) {
                        imageMatrix.postTranslate(
                                0,
                                -y);
                    }
                }
            }

            // Returning true tells the detector that the event was handled, so the next scale
            // factor is measured from this event.
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With no bitmap set, both sizes are 0 and the divisions give Infinity. For a 1080 by 1920
        // view and a 1224 by 1584 bitmap, the scale is min(0.882, 1.212) = 0.882. The bitmap then
        // shows at 1080 by about 1398, with offsetY about 261.
        float scaleX = viewWidth / bitmapWidth;
        float scaleY = viewHeight / bitmapHeight;
        float scale = Math.min(scaleX, scaleY);

        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // Every measure pass resets the zoom to 1 and drops any pan, because setScale replaces the
        // whole matrix.
        currentZoom = 1;

        float redundantYSpace = (viewHeight - (scale * bitmapHeight));
        float redundantXSpace = (viewWidth - (scale * bitmapWidth));

        offsetY = redundantYSpace / (float) 2;
        offsetX = redundantXSpace / (float) 2;

        imageMatrix.postTranslate(offsetX, offsetY);

        fitWidth = viewWidth - 2 * offsetX;
        fitHeight = viewHeight - 2 * offsetY;

        maxTranslateX = viewWidth * currentZoom - viewWidth - 2 * offsetX * currentZoom;
        // At zoom 1 these are the fit size minus the view size; in the example above, 0
        // horizontally and about -522 vertically.
        maxTranslateY = viewHeight * currentZoom - viewHeight - 2 * offsetY * currentZoom;

        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bmap) {
        super.setImageBitmap(bmap);
        // A null bitmap throws here. The size is stored for onMeasure, which does the fitting.
        bitmapWidth = bmap.getWidth();
        bitmapHeight = bmap.getHeight();
    }

    public void setMaxZoom(float zoom) {
        // Takes effect at the next pinch step, which clamps the zoom to the new limit.
        maxZoom = zoom;
    }
}
