package com.soltetix.contour;

/**
 * What a page bridge (editview.JsBridge) calls back on the screen that shows the page.
 */
public interface ContourCallbacks {

    /** The page's input as "key:value," pairs. */
    String getBolusParams();

    /** Closes the screen. */
    void finish();
}
