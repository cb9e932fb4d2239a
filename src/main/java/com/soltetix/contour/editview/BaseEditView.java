/*
 * Base layout for the edit screens. It fills its parent and, when built, works out sizes from the
 * shared UiMetrics screen size. It also loads three typefaces from assets into protected fields
 * that subclasses use for their rows and buttons.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import com.soltetix.contour.R;

public class BaseEditView extends LinearLayout {

	protected int screenWidth, screenHeight;
	protected int contentWidth, smallPadding, horizontalPadding;
	protected Typeface fontLight, fontMedium, fontRoman;
	
	public BaseEditView(Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		UiMetrics metrics = UiMetrics.getInstance(context);
		screenWidth = metrics.screenWidth;
		screenHeight = metrics.screenHeight;
		// Takes 93% of the screen width and truncates it, so 1080 gives 1004.
		contentWidth = (int) (screenWidth * 0.93);
		smallPadding = metrics.dp(10);
		horizontalPadding = metrics.dp(getResources().getInteger(R.integer.edit_horizontal_padding));
		
		// Every instance loads the typefaces from assets again.
		fontLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Light.ttf");
		fontMedium  = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf");
		fontRoman = Typeface.createFromAsset(getContext().getAssets(), "fonts/avenir-roman.otf");
	}
	
}
