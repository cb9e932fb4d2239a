package app.util;

/**
 * Callbacks from the reading list: position is the adapter position of a row that was expanded or
 * collapsed.
 */
public interface DeleteListener {
    void onItemExpanded(int position);
    /**
     * Called with true on every scroll callback of the list.
     */
    void onScrolled(boolean scroll);
}
