/*
 * Callbacks that mark the start and end of a wheel view's scrolling.
 */
package app.chart.options;

import com.soltetix.contour.view.WheelView;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);
	
	void onScrollingFinished(WheelView wheel);
}
