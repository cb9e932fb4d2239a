/*
 * Turns ViewPager's horizontal paging into vertical paging. Touch events reach the base class with
 * X and Y swapped, and the page transformer cancels the horizontal slide and moves pages
 * vertically instead.
 */
package com.soltetix.contour.reportview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(true, new FadeTransformer());
        // Hide the overscroll glow
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Swaps the X and Y coordinates of your touch event.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Each axis is rescaled to the other's span. In a 1000 by 2000 view, (250, 1000) becomes
        // (500, 500), and swapping again restores (250, 1000). The event is changed in place.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev); // return touch coordinates to original reference frame for any child views
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    private class FadeTransformer implements PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Pages more than one position away, or with a NaN position, are hidden. At position
            // 0.5 on a 1080 by 1920 page, an X translation of -540 cancels the slide and a Y
            // translation of 960 moves the page down by half.
            if ((position < -1) || !(position <= 1)) {
                page.setAlpha(0);
            } else  {
                page.setAlpha(1);

                page.setTranslationX(page.getWidth() * -position);

                float yPosition = position * page.getHeight();
                page.setTranslationY(yPosition);
            }
        }
    }
}
