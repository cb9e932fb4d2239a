/*
 * Limits a scroll view's measured height to the dialog_width dimension resource, leaving its width
 * spec untouched.
 */
package com.soltetix.contour.dynamicpopup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.soltetix.contour.R;

/**
 * Custom scrollview to display device dialog popup
 */
public class OnyxScrollView extends ScrollView
{
	public OnyxScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// AT_MOST lets shorter content keep its own height while taller content is held to the
		// cap.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.dialog_width), MeasureSpec.AT_MOST));
	}
}
