/*
 * Forwards each console message of the page's script to the app's debug log as its text plus the
 * line number, tagged with the activity's class name as getLocalClassName gives it.
 */
package com.soltetix.contour.editview;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.util.AppLogger;

/**
 * Chrome client of the bolus calculator page: passes the page's console lines to the app log,
 * tagged with the screen's name.
 */
public class WebChromeHandler extends WebChromeClient {
    private final Activity activity;

    public WebChromeHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppLogger.debug(activity.getLocalClassName(), consoleMessage.message() + " -- line " + consoleMessage.lineNumber());
        // True marks the message as handled by this client.
        return true;
    }
}
