/*
 * Runs after DelayedShow's one-second delay and decides whether MainActivity shows the HTML view
 * for the stored code and text. When the view is shown, it also resets the IMB info cache to four
 * zeros.
 */
package com.soltetix.contour;

import app.util.AppUtils;

class ShowHtmlRunnable implements Runnable {
    final DelayedShow delayedShow;

    ShowHtmlRunnable(DelayedShow parent) {
        delayedShow = parent;
    }

    @Override
    public void run() {
        boolean hasImbUnreadStatus = false;
        if (delayedShow.activity.inBackground &&
                delayedShow.activity.isUnViewedIMBUserPatternPresentStatus() > 0) {
            hasImbUnreadStatus = true;
        }

        // An unviewed IMB pattern suppresses these HTML views
        if (hasImbUnreadStatus) {
            if (delayedShow.code == 118
                    || delayedShow.code == 114
                    || delayedShow.activity.currentScreenId == 31)
                return;

            if (delayedShow.code == 33 ||
                    delayedShow.code == 30 ||
                    delayedShow.code == 32)
                return;
        }

        // values[0] must be integer text, or parseInt throws NumberFormatException.
        int count = Integer.parseInt(delayedShow.values[0]);

        // In the background, counts 3 through 21 suppress the view: count 5 skips, while 2 or 22
        // shows it. In the foreground it always shows, provided the EULA is accepted.
        if (!delayedShow.activity.inBackground ||
                count < 3 ||
                count > 21) {
            if (delayedShow.activity.isEulaAccepted){
                delayedShow.activity.ShowHTMLView(delayedShow.code, delayedShow.text);
                AppUtils.saveImbInfoCache(new String[]{"0", "0", "0", "0"}, MainActivity.appContext);
            }
        }
    }
}
