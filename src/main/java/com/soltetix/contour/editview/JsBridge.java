/*
 * Gives the page's JavaScript three calls that each hand off at once: one returns the bolus
 * parameter string supplied by the callbacks, one stores two values, and one ends the screen
 * through the callbacks.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.soltetix.contour.ContourCallbacks;

/**
 * The bolus calculator page's bridge, added as "AndroidInterface": the page reads its input from
 * the screen and stores the values that a later visit reads back (Onyx_Pref BC_IDEALBG and
 * BC_TOTAL_MIN).
 */
public class JsBridge {
    private final Context context;
    private final ContourCallbacks callbacks;

    public JsBridge(Context context, ContourCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    @JavascriptInterface
    public String getBolusParams() {
        return callbacks.getBolusParams();
    }

    @JavascriptInterface
    public void saveBolusValues(float idealBg, int totalMinutes) {
        // Both keys go through one editor, so apply writes them together, in the background rather
        // than before returning.
        context.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit()
                .putFloat("BC_IDEALBG", idealBg).putInt("BC_TOTAL_MIN", totalMinutes).apply();
    }

    @JavascriptInterface
    public void close() {
        callbacks.finish();
    }
}
