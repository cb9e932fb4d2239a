/*
 * Callback interface that reports an option selected or deselected by its list position.
 */
package app.chart.options;

public interface OptionSelectionListener {
    void onOptionSelected(int position);
	void onOptionDeselected(int position);
}
