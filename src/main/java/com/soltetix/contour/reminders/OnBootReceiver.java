/*
 * Runs when the device finishes booting and rebuilds the scheduled alarms from stored preferences.
 * It logs the event when DataManager's logger exists, cancels all IMB alarms, and then re-sets the
 * regular reminders followed by the smart reminders, all through ReminderManager.
 */
package com.soltetix.contour.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;

import com.soltetix.contour.DataManager;

import app.reminder.ReminderManager;
import app.util.AppLogger;

public class OnBootReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ComponentInfo.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("OnBootReceiver.onReceive()",
                " ================== BOOT COMPLETED =========================");
        // The logger can be absent this early after boot, so it is checked before it is used.
        if (DataManager.getInstance().getLogger() != null) {
            DataManager.getInstance().getLogger()
                    .logMessage(5, "ANDROID", 21, "OnBootReceiver.onReceive()");
        }
        ReminderManager.getInstance(context).cancelAllImbAlarms();
        ReminderManager.getInstance(context).setRemindersFromPreference();
        ReminderManager.getInstance(context).setSmartRemindersFromPreference();
    }
}
