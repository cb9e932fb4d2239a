package app.chart.options;

import android.view.View;
import android.widget.LinearLayout;

import com.soltetix.contour.view.WheelView;

import java.util.LinkedList;
import java.util.List;

/**
 * Recycle stores wheel items to reuse
 *
 */
public class ViewRecycler {
    /**
     * Both caches are created lazily and stay null until the first view is recycled into them.
     */
    private List<View> outOfRangeViews;

	private List<View> inRangeViews;
	
	private WheelView wheel;

	/**
	 * Constructor
	 * @param wheel the wheel instance
	 */
	public ViewRecycler(WheelView wheel) {
	    this.wheel = wheel;
	}

	/**
	 * Adds view to list
	 * @param view the view to be added
	 * @param cache the list of cached views
	 * @return new list of cached views
	 */
	private List<View> addToList(View view, List<View> cache) {
		if (cache == null) {
			cache = new LinkedList<View>();
		}
		cache.add(view);
		return cache;
	}

	/**
	 * Gets view from specified cache.
	 * @param cache the cache
	 * @return the first view from cache.
	 */
	private View pollFirst(List<View> cache) {
		if (cache != null && cache.size() > 0) {
			View result = cache.get(0);
			cache.remove(0);
			return result;
		}
		return null;
	}

	
	/**
	 * Adds view to the in range or out of range cache. Creates a cache list if it is null.
	 * @param view the view to be added to cache
	 * @param row the index of the view in layout
	 */
	private void recycle(View view, int row) {

		int count = wheel.getViewAdapter().getCount();
		// For a cyclic wheel every row counts as in range; negative rows are wrapped, for example
		// row -1 with count 5 becomes 4. The normalised row is not used afterwards.
		if (row >= 0 && row < count || wheel.isCyclic()) {
			while (row < 0) row += count;
			row = row % count;

			inRangeViews = addToList(view, inRangeViews);
		} else {

			outOfRangeViews = addToList(view, outOfRangeViews);
		}
	}

	/**
	 * Clears all views from recycler
	 */
	public void clearAll() {
		if (inRangeViews != null) {
			inRangeViews.clear();
		}
		if (outOfRangeViews != null) {
			outOfRangeViews.clear();
		}
	}

	/**
	 * Returns out of range view from recycler
	 * @return the first cached item view
	 */
	public View getOutOfRangeView() {
		return pollFirst(outOfRangeViews);
	}

	public View getInRangeView() {
		return pollFirst(inRangeViews);
	}

	/**
	 * Removes all out of range items from layout
	 * @param emptyItems the layout whose out of range items are removed
	 * @param first the index of the first visible item
	 * @param filter the filter for checking if an item index is kept
	 * @return the index of the first item left in layout
	 */
	public int removeOutOfRange(LinearLayout emptyItems, int first, ItemFilter filter) {
		// i advances only when a child is kept, because removeViewAt shifts the later children
		// down; childIndex always advances.
		for (int i = 0, childIndex = first; i < emptyItems.getChildCount();) {

			if (!filter.contains(childIndex)) {
				recycle(emptyItems.getChildAt(i), childIndex);
				emptyItems.removeViewAt(i);
				// Removing at index 0 moves the first visible item index forward, for example
				// first 10 with two leading removals returns 12.
				if (i == 0) { // first item
					first++;
				}
			} else {
				i++; // go to next item
			}
			childIndex++;
		}
		return first;
	}

}
