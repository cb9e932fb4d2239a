/*
 * Draws a live camera preview on a full-size surface, with a white rounded frame centred over it.
 * The SurfaceView is added first and the frame second, and onLayout relies on that order: child 0
 * fills the whole view and child 1 goes in the middle. The camera comes in through setCamera. The
 * surface callbacks then attach it to the surface and start or stop the preview as the surface is
 * created, changed or destroyed. surfaceDestroyed also drops the camera reference, so a later
 * surface shows no preview until setCamera is called again.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.soltetix.contour.R;

import app.util.AppLogger;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    List<Camera.Size> supportedPreviewSizes;
    Camera camera;
    int previewWidth;
    int previewHeight;

    public CameraPreview(Context context)
    {
        super(context);

        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The frame size comes from the display width: 1080 gives 864 wide and 345 high (864 × 0.4
        // = 345.6, truncated).
        previewWidth = (int) (size.x * 0.8);
        previewHeight = (int)(previewWidth * 0.4);

        View whiteRectangle = new View(context);

        whiteRectangle.setBackground(getResources().getDrawable(R.drawable.whiteroundedcorner));
        FrameLayout.LayoutParams rectangleLayoutParams = new FrameLayout.LayoutParams(previewWidth, previewHeight);

        whiteRectangle.setLayoutParams(rectangleLayoutParams);

        addView(whiteRectangle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are placed only when the bounds changed, so a relayout with the same bounds
        // keeps their earlier positions.
        if (changed && getChildCount() > 0) {
            final View child1 = getChildAt(0);

            if (child1 != null) {
                child1.layout(0, 0, r - l, b - t);
            }

            // Centring uses the view's own width and height, e.g. width 1080 with frame width 864
            // gives x = 108.
            int squareX = (int)(((r - l) - previewWidth) * 0.5);
            int squareY = (int)(((b - t) - previewHeight) * 0.5);

            AppLogger.debug("sTUPE",squareX + ", " + squareY + " " + previewWidth);

            final View child2 = getChildAt(1);

            if (child2 != null) {
                child2.layout(squareX
                ,squareY,
                squareX + previewWidth,
                        squareY + previewHeight);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Under an exact spec this takes the parent's size. The children are never measured here
        // and get their bounds only in onLayout.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (supportedPreviewSizes == null && camera != null) {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        }
    }

    public void setCamera(Camera camera)
    {
        this.camera = camera;
        // A null camera only clears the field; the preview sizes read earlier are kept.
        if (camera != null)
        {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            requestLayout();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // With no surface yet there is nothing to restart, so the callback returns and waits for a
        // later change.
        if (this.surfaceHolder.getSurface() == null)
        {
            return;
        }

        // The preview is stopped before the display is set again. Each step catches any exception,
        // a null camera included, and only logs it, so no failure leaves this callback.
        try {
            camera.stopPreview();
        } catch (Exception e){
            AppLogger.debug("Preview.surfaceChanged", "Error stopping camera preview: " + e.getMessage());
        }

        try {
            camera.setPreviewDisplay(this.surfaceHolder);
            camera.startPreview();
        } catch (Exception e){
            AppLogger.debug("Preview.surfaceChanged", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        AppLogger.debug("hhej","SURFACE CREATED");
        // The Surface has been created, tell the camera where to draw.
        try {
            if (camera != null) {
                supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException exception) {
            AppLogger.debug("EXP","Error setting camera preview: " + exception.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Surface will be destroyed when we return, so stop the preview.
        if (camera != null)
        {
            camera.stopPreview();
            camera = null;
        }
    }

}
