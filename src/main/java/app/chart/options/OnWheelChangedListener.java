/*
 * Callback that reports a wheel view's value changing from old to new.
 */
package app.chart.options;

import com.soltetix.contour.view.WheelView;

public interface OnWheelChangedListener {

	void onWheelChanged(WheelView wheel, int oldValue, int newValue);

}
