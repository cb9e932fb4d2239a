/*
 * An ImageView the user can pan with one finger and pinch-zoom with two, applied as a canvas
 * transform in onDraw rather than to the image matrix. onTouchEvent feeds every event to a
 * ScaleGestureDetector, whose listener updates scaleFactor, and tracks a single active pointer for
 * drags, adding each movement to translateX and translateY.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	private ScaleGestureDetector scaleDetector;
	private float scaleFactor = 1.f;
	private float translateX;
	private float translateY;
	private float lastTouchX;
	private float lastTouchY;
	private float lastFocusX;
	private float lastFocusY;
	/**
	 * -1 means no pointer is being tracked.
	 */
	private int activePointerId = -1;
	private ActionCallback imageLoadListener;

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Translation is applied before scaling, so the pan offset stays in screen pixels and is
		// not multiplied by the zoom.
		canvas.save();
		canvas.translate(translateX, translateY);
		
		// Outside a gesture the last stored focus keeps the zoom pivot fixed, so the image does
		// not jump when fingers lift.
		final float fx = scaleDetector.isInProgress() ? 
				scaleDetector.getFocusX() : lastFocusX;
		final float fy = scaleDetector.isInProgress() ?
				scaleDetector.getFocusY() : lastFocusY;
		canvas.scale(scaleFactor, scaleFactor, fx, fy);

		// A drawing failure is caught and reported through imageLoadListener instead of
		// propagating; the canvas is still restored.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			if (imageLoadListener != null)
				imageLoadListener.onAction();
		}
		canvas.restore();
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			lastFocusX = detector.getFocusX();
			lastFocusY = detector.getFocusY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			scaleFactor *= detector.getScaleFactor();
			// The scale is clamped to 1 through 10: at 8, a factor of 1.5 gives 12 and is held at
			// 10, and zooming out never goes below the original size.
			scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 10.0f));
			invalidate();
			return true;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			if (scaleDetector.isInProgress())
				return true;
			
			final float x = event.getX();
			final float y = event.getY();

			lastTouchX = x;
			lastTouchY = y;
			activePointerId = event.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// During a pinch the image follows the moving focus point, so two fingers pan and zoom
			// together.
			if (scaleDetector.isInProgress()) {
				final float fx = scaleDetector.getFocusX();
				final float fy = scaleDetector.getFocusY();
				final float dx = fx - lastFocusX;
				final float dy = fy - lastFocusY;
				translateX += dx;
				translateY += dy;
				invalidate();
				lastFocusX = fx;
				lastFocusY = fy;
			} else {
				final int pointerIndex = event.findPointerIndex(activePointerId);
				final float x = event.getX(pointerIndex);
				final float y = event.getY(pointerIndex);

				// Calculate the distance moved
				final float dx = x - lastTouchX;
				final float dy = y - lastTouchY;

				translateX += dx;
				translateY += dy;
				invalidate();

				// Remember this touch position for the next move event
				lastTouchX = x;
				lastTouchY = y;
			}

			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			if (scaleDetector.isInProgress()) {
				lastFocusX = scaleDetector.getFocusX();
				lastFocusY = scaleDetector.getFocusY();
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			activePointerId = -1;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			activePointerId = -1;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// The pointer index is taken from the action bits to find which finger lifted.
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = event.getPointerId(pointerIndex);

			// check the pointer is active 
			if (pointerId == activePointerId) {
				// If the tracked finger lifted, tracking moves to the other of the first two
				// pointers and its position becomes the new drag origin, so the next move does not
				// jump.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				lastTouchX = event.getX(newPointerIndex);
				lastTouchY = event.getY(newPointerIndex);
				activePointerId = event.getPointerId(newPointerIndex);
			} else {
				final int tempPointerIndex = event.findPointerIndex(activePointerId);
				lastTouchX = event.getX(tempPointerIndex);
				lastTouchY = event.getY(tempPointerIndex);
			}

			break;
		}
		}
				
		// Every event is consumed.
		return true;
	}
	
	void setImageLoadListener(ActionCallback listener) {
		this.imageLoadListener = listener;
	}

}
