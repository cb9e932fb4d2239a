/*
 * Callback that reports the value selected on a wheel view.
 */
package app.chart.options;

import com.soltetix.contour.view.WheelView;

public interface OnWheelSelectedListener {

	void onWheelSelected(WheelView wheel, int selectedValue);
}
