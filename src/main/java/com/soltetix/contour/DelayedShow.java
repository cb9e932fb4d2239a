/*
 * Holds one HTML view's arguments and, when run, schedules a ShowHtmlRunnable that reads them one
 * second later.
 */
package com.soltetix.contour;

import android.os.Handler;

class DelayedShow implements Runnable {
    final MainActivity activity;
    final int code;
    final String[] values;
    final String text;

    DelayedShow(MainActivity activity, int code, String[] values, String text) {
        this.activity = activity;
        this.code = code;
        this.values = values;
        this.text = text;
    }

    @Override
    public void run() {
        // Wait one second before showing the HTML view
        final Handler ownerHandler = new Handler();
        ownerHandler.postDelayed(new ShowHtmlRunnable(this), 1000);
    }
}
