/*
 * Callback for position changes, with their source and init flag, and view clicks.
 */
package app.chart.options;

import android.view.View;

public interface OnPositionChangeListener {

	void onPositionChanged(int idx, int oldValue, int newValue, boolean fromUser, boolean init);
	
	void onViewClicked(View view);
	
}
