package app.chart.options;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 *
 */
public interface WheelViewAdapter {

    /**
     * Gets the view for specified item
     * @param index the item index
     * @param cachedView previously created view can be used or null
     * @param parent the parent view that is used for inflating view
     * @return the item view or null
     */
    View getItemView(int index, View cachedView, ViewGroup parent);

    /**
     * Gets the view for an item beyond the start and end item in wheel view.
     * @param cachedView previously created view can be used or null
     * @param parent the parent view that is used for inflating view
     * @return the empty view or null
     */
    View getEmptyView(View cachedView, ViewGroup parent);

    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getCount();

    /**
     * Register an observer that is called when the adapter changes.
     * @param observer The observer to register
     */
    public abstract void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that is called when the adapter changes.
     * @param observer The observer to unregister
     */
    public abstract void unregisterDataSetObserver(DataSetObserver observer);
}
