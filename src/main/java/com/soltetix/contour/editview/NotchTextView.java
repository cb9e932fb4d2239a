/*
 * Draws one white label under the notch bar, naming the item at a numbered slot and centered on
 * that slot's x position. Slot spacing comes from the screen width and the profile's isUserMajor
 * flag, the same rule NotchView uses for its step size. That lets NotchView.animateToPosition pass
 * its target slot straight to setTextPosition. setTextPosition does all the layout work and stores
 * the text origin, and onDraw only paints it.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import app.model.NativeBridge;

public class NotchTextView extends View 
{
	private Context context;
	private float itemSpacing;
	private Typeface typeface;
	private float textSize;
	private String text = null;
	private float textX;
	private float textY;
	private float margin;
	private float screenWidth;
	private boolean userMajor;
	private NativeBridge userProfile;

	public NotchTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		this.userProfile = DataManager.getInstance().getLogger();
		this.userMajor = userProfile.isUserMajor();
		init();
	}

	private void init()
	{
		textSize = context.getResources().getDimension(R.dimen.editview_text_size);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
	    screenWidth = size.x;
	    if(this.userMajor)
	    {
		    // Major users get a slot spacing of width/12 (90 px on a 1080 px screen), others
		    // width*0.1 (108 px).
		    itemSpacing = size.x/12.0f;
	    }
	    else
	    {
	    	itemSpacing = size.x*0.5f*0.2f;
	    }
	    typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/Avenir-Medium.ttf");
	    margin = 20;
	}
	
	@Override
	protected void onDraw(Canvas c) 
	{
		super.onDraw(c);
		Paint textPaint = new Paint();
		if(text != null)
		{
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(typeface);
			c.drawText(text, textX, textY, textPaint);
		}
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is the text size plus the 20 px margin.
		setMeasuredDimension(widthMeasureSpec, (int)(textSize+margin));
	}
	
	public void setTextPosition(int position)
	{
		switch(position)
		{
		case 1:
			this.text = context.getResources().getString(R.string.comm_photobtn);
			break;
		case 2:
			this.text = context.getResources().getString(R.string.comm_notesbtn);
			break;
		case 3:
			this.text = context.getResources().getString(R.string.comm_activitybtn);
			break;
		case 4:
			this.text = context.getResources().getString(R.string.comm_mealbtn);
			break;
		case 5:
			this.text = context.getResources().getString(R.string.comm_medicationbtn);
			break;
		case 6:
			this.text = context.getResources().getString(R.string.comm_countryregion);
			break;
		default:
			// Any slot outside 1..6 clears the label; the view still redraws, now empty.
			this.text = null;
			break;
		}
		
		// The center of slot p is (2p-1)*itemSpacing, so slot 3 at 90 px spacing sits at 450.
		float position_x = (float)((position*2.0f-1)*itemSpacing);
		
		if(this.text != null)
		{
    		Paint textPaint = new Paint();
    		textPaint.setTextSize(textSize);
			textPaint.setTypeface(typeface);
			Rect textBound = new Rect();
			textPaint.getTextBounds(this.text, 0, this.text.length(), textBound);
			
			// Keep the label inside the screen bounds
			if((position_x - textBound.width()/2) < 0)
			{
				// A label that would cross the left edge is centered half its width plus the
				// margin in from the edge.
				position_x = textBound.width()/2 + margin;
			}
			else if((position_x + textBound.width()/2) > screenWidth)
			{
				position_x = screenWidth - textBound.width()/2 - margin;
			}
			if(this.userMajor)
			{
				if(position == 6)
				{
					// The last slot (6 for major users, 5 otherwise) shifts 20 px left; slot 5 at
					// 108 px spacing moves from 972 to 952.
					position_x -= margin;
				}
			}
			else
			{
				if(position == 5)
	    		{
	    			position_x -= margin;
	    		}	
			}
			
    		// textX is the left end of the text, and textY is a baseline that places the text
    		// about midway down the view.
    		this.textX = position_x - textBound.width()*0.5f;
    		this.textY = textSize/2.0f+textBound.height()*0.4f;
		}
		postInvalidate();
	}
}
