/*
 * Draws the notch marker of a tab bar in one of two forms. One is a small filled triangle that
 * slides between slots; the other is a thin divider band with a triangular bump at a fixed point.
 * The constructor builds the paints and calls setupGeometry for the sliding triangle.
 * layoutAtEdge, layoutAtTwentyPercent and layoutAtFortyPercent replace the path with a band whose
 * bump sits at 90%, 10% or 20% of the screen width, and the flags they set choose the paint and
 * the extra lines in onDraw. animateToPosition moves the view by whole slot steps and updates a
 * linked NotchTextView to the same slot.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import app.model.NativeBridge;


public class NotchView extends View {

	float notchX;
	float notchY;
	float notchWidth;
	float notchRadius;
	boolean isLeftNotch = false;
	boolean isCenterNotch = false;
	float screenWidth;
	float topMargin;
	float yOffset;
	float stepSize;
	float animOffset;
	Paint bubblePaint;
	Paint strokePaint;
	float strokeWidth;
	Path notchPath;
	NotchTextView textView;
	/**
	 * Supplies isUserMajor, which picks the slot step in setupGeometry.
	 */
	private NativeBridge userProfile;

	public NotchView(Context context, AttributeSet attrs) {
		super(context, attrs);	

		TypedArray a = context.getTheme().obtainStyledAttributes(
			    attrs,
			    R.styleable.BubbleView,
			    0, 0);

		a.recycle();
		this.userProfile = DataManager.getInstance().getLogger();
		
		// The band thickness is twice the list divider dimension.
		strokeWidth = getResources().getDimension(R.dimen.list_divider)*2;
		
		notchPath = new Path();
		bubblePaint = new Paint();
		bubblePaint.setColor(context.getResources().getColor(R.color.editview_bubble_bg));
		strokePaint = new Paint();
		strokePaint.setColor(context.getResources().getColor(R.color.list_divider));
		strokePaint.setStrokeWidth(strokeWidth);
		setupGeometry();
	}
	
	private void setupGeometry()
	{
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		isLeftNotch = false;
		screenWidth = size.x;
		// On a 1080x1920 screen, topMargin is 57.6, notchWidth 54 and the radius 27; the radius
		// fits, so yOffset is 30.6 and the triangle's base lands on the top margin.
		topMargin = 0.03f*size.y;
		yOffset = 0;
		
		notchWidth = 0.05f*size.x;
		notchRadius = notchWidth*0.5f;
		if(notchRadius >= topMargin)
		{
			// When half the width reaches the top margin, the triangle shrinks so its height
			// equals topMargin, and yOffset stays 0.
			notchWidth = 2*topMargin;
			notchRadius = topMargin;
		}
		else
		{
			yOffset = topMargin - notchRadius;
		}	
		
		notchY = yOffset;
		if(userProfile.isUserMajor())
		{
			// Subtracting the radius puts the apex at stepSize, the center of slot 1, which
			// matches NotchTextView's (2p-1)*itemSpacing for p=1.
			notchX = (size.x)/12.0f-notchRadius;
			stepSize = (size.x)/12.0f;
		}
		else
		{
			notchX = (float) ((size.x * 0.5)*0.2-notchRadius);
		    stepSize = size.x*0.5f*0.2f;
		}
		
		animOffset = 0.0f;			
		
		notchPath.reset();
		// A triangle with its apex at (notchX+notchRadius, notchY) and its base notchRadius lower;
		// onDraw fills it with bubblePaint.
		notchPath.moveTo(notchX, notchY+notchRadius);
		notchPath.lineTo(notchX+notchRadius, notchY);
		notchPath.lineTo(notchX+notchWidth, notchY+notchRadius);
		notchPath.close();
	}
	
	public void layoutAtEdge()
	{
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		isLeftNotch = true;
		screenWidth = size.x;
		topMargin = 0.03f*size.y;
		yOffset = 0;
		
		notchWidth = 0.05f*size.x;
		notchRadius = notchWidth*0.5f;
		if(notchRadius >= topMargin)
		{
			notchWidth = 2*topMargin;
			notchRadius = topMargin;
		}
		else
		{
			yOffset = topMargin - notchRadius;
		}	
		
		notchY = yOffset;
		// The apex sits at 90% of the width.
		notchX = (float) ((size.x * 0.9)-notchRadius);
		
		notchPath.reset();

		// The outline runs along the top edge of the band and back along its bottom, strokeWidth
		// lower, so filling it gives a divider of that thickness with a bump. Here y starts at 0,
		// and notchY is not used.
		notchPath.moveTo(0, notchRadius+strokeWidth);
		notchPath.lineTo(0, notchRadius);
		notchPath.lineTo(notchX, notchRadius);
		notchPath.lineTo(notchX+notchRadius, 0);
		notchPath.lineTo(notchX+notchWidth, notchRadius);
		notchPath.lineTo(screenWidth, notchRadius);
		notchPath.lineTo(screenWidth, notchRadius+strokeWidth);
		notchPath.lineTo(notchX+notchWidth, notchRadius+strokeWidth);
		notchPath.lineTo(notchX+notchRadius, strokeWidth);
		notchPath.lineTo(notchX, notchRadius+strokeWidth);
		notchPath.lineTo(0, notchRadius+strokeWidth);
		notchPath.close();
    
	}
	
	public void layoutAtTwentyPercent()
	{
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		isLeftNotch = true;
		screenWidth = size.x;
		topMargin = 0.03f*size.y;
		yOffset = 0;
		
		notchWidth = 0.05f*size.x;
		notchRadius = notchWidth*0.5f;
		if(notchRadius >= topMargin)
		{
			notchWidth = 2*topMargin;
			notchRadius = topMargin;
		}
		else
		{
			yOffset = topMargin - notchRadius;
		}	
		
		notchY = yOffset;
		// The apex sits at 10% of the width, the same spot as slot 1 for non-major users.
		notchX = (float) ((size.x * 0.5)*0.2-notchRadius);
		
		notchPath.reset();

		notchPath.moveTo(0, notchRadius+strokeWidth);
		notchPath.lineTo(0, notchRadius);
		notchPath.lineTo(notchX, notchRadius);
		notchPath.lineTo(notchX+notchRadius, 0);
		notchPath.lineTo(notchX+notchWidth, notchRadius);
		notchPath.lineTo(screenWidth, notchRadius);
		notchPath.lineTo(screenWidth, notchRadius+strokeWidth);
		notchPath.lineTo(notchX+notchWidth, notchRadius+strokeWidth);
		notchPath.lineTo(notchX+notchRadius, strokeWidth);
		notchPath.lineTo(notchX, notchRadius+strokeWidth);
		notchPath.lineTo(0, notchRadius+strokeWidth);
		notchPath.close();
    
	}

	public void layoutAtFortyPercent()
	{
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Only isCenterNotch is set here. onDraw tests isLeftNotch first, so a view that already
		// ran layoutAtEdge or layoutAtTwentyPercent keeps drawing the side lines.
		isCenterNotch = true;
		screenWidth = size.x;
		topMargin = 0.03f*size.y;
		yOffset = 0;
		
		notchWidth = 0.05f*size.x;
		notchRadius = notchWidth*0.5f;
		if(notchRadius >= topMargin)
		{
			notchWidth = 2*topMargin;
			notchRadius = topMargin;
		}
		else
		{
			yOffset = topMargin - notchRadius;
		}	
		
		notchY = yOffset;
		// The apex sits at 20% of the width.
		notchX = (float) ((size.x * 0.5)*0.4-notchRadius);
		
		notchPath.reset();

		notchPath.moveTo(0, notchRadius+strokeWidth);
		notchPath.lineTo(0, notchRadius);
		notchPath.lineTo(notchX, notchRadius);
		notchPath.lineTo(notchX+notchRadius, 0);
		notchPath.lineTo(notchX+notchWidth, notchRadius);
		notchPath.lineTo(screenWidth, notchRadius);
		notchPath.lineTo(screenWidth, notchRadius+strokeWidth);
		notchPath.lineTo(notchX+notchWidth, notchRadius+strokeWidth);
		notchPath.lineTo(notchX+notchRadius, strokeWidth);
		notchPath.lineTo(notchX, notchRadius+strokeWidth);
		notchPath.lineTo(0, notchRadius+strokeWidth);
		notchPath.close();
    
	}
	
	public void animateToPosition(int fromPosition, int toPosition)
	{	
		float xPos = 0.0f;
		float prevXPos = 0.0f;
		if(fromPosition == 0)
		{
			prevXPos = 0.0f;
		}
		else 
		{
			// The offset for slot p is 2*stepSize*(p-1) from the slot-1 path; going from slot 2 to
			// slot 4 with stepSize 90 moves the view from 180 to 540. Position 0 means starting
			// from no offset.
			prevXPos = stepSize*2.0f*(fromPosition-1);
		}
		xPos = stepSize*2.0f*(toPosition-1);
	    TranslateAnimation anim = new TranslateAnimation(prevXPos,xPos,0,0);
	    anim.setDuration(200);
	    // Fill-after keeps the view at the end offset once the 200 ms animation is over; the path
	    // itself is not moved.
	    anim.setFillAfter(true);
	    startAnimation(anim);
		if(this.textView != null)
		{
			textView.setTextPosition(toPosition);
		}
	}
	
	public int getNotchViewHeight()
	{
		// Covers down to the band's bottom edge at notchRadius+strokeWidth, rounded up.
		return (int)Math.ceil(notchRadius+strokeWidth);
	}
	
	
	public float getNotchX() {
		return notchX;
	}
	
	public float getNotchY() {
		return notchY;
	}
	
	@Override
	protected void onDraw(Canvas c) 
	{
		super.onDraw(c);
		// Paint's default style is fill, so drawPath with strokePaint fills the band outline, and
		// the two lines redraw the flat parts beside the bump.
		if(isLeftNotch)
		{
			c.drawLine(0, notchRadius, notchX, notchRadius,strokePaint);
			c.drawPath(notchPath, strokePaint);
			c.drawLine(notchX+notchWidth, notchRadius, screenWidth, notchRadius,strokePaint);
		}
		else
		{
			if(isCenterNotch)
			{
				c.drawPath(notchPath, strokePaint);
			}
			else
			{
				c.drawPath(notchPath, bubblePaint);
			}
		}
	}

	
	public void setNotchX(float value)
	{
		this.notchX = value;
	}
	
	public void setNotchY(float value)
	{
		this.notchY = value;
	}
	
	public void setTextView(NotchTextView textView)
	{
		this.textView = textView;
	}
}
