/*
 * A full-screen ScrollView base class that works out its sizing and fonts once, in the
 * constructor. It stretches its content to fill the viewport. It reads the screen size from
 * UiMetrics, derives a content width and vertical and horizontal paddings in pixels from that size
 * and from a resource value, and loads three typefaces from the app's assets. All of these are
 * kept in protected fields for subclasses to use.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.soltetix.contour.R;

public class EditScrollView extends ScrollView {
    protected int screenWidth;
    protected int screenHeight;
    protected int contentWidth;
    protected int verticalPadding;
    protected int horizontalPadding;

    protected Typeface lightTypeface;
    protected Typeface mediumTypeface;
    protected Typeface romanTypeface;

    public EditScrollView(Context context) {
        super(context);

        LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // Stretch the content to fill the viewport.
        setFillViewport(true);

        UiMetrics uiMetrics = UiMetrics.getInstance(context);
        screenWidth = uiMetrics.screenWidth;
        // screenWidth feeds contentWidth next, and the int cast truncates: a 1080 px screen gives
        // 1004.4, which is stored as 1004.
        screenHeight = uiMetrics.screenHeight;

        // Content spans 93% of the screen width.
        contentWidth = (int) (screenWidth * 0.93);
        verticalPadding = uiMetrics.dp(10);
        // The dp count for the horizontal padding comes from an integer resource, so it can vary
        // by resource qualifier, while the vertical padding is fixed at 10 dp.
        horizontalPadding = uiMetrics.dp(getResources().getInteger(R.integer.edit_horizontal_padding));

        // Every construction reads all three font files from the assets again, so each instance
        // holds its own Typeface objects.
        lightTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Light.ttf");
        mediumTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf");
        romanTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/avenir-roman.otf");
    }
}
