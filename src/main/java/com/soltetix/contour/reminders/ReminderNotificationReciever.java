/*
 * Handles the local-broadcast action that WakeReminderIntentService sends when the app is not in
 * the background. It logs the delivery and decides whether the reminder is IMB, which is true when
 * the extra says so or when the id contains ';'. When a message is present, it records the id
 * through the logger's writeNotifyCriticalLowHighTimer. For non-IMB reminders only, it then asks
 * the settings listener to show a snooze prompt. Other actions are logged and otherwise ignored.
 */
package com.soltetix.contour.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltetix.contour.DataManager;

import app.util.AppLogger;

public class ReminderNotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug(this.getClass().getSimpleName() + ".onReceive()", "intent action : " + intent.getAction());

        // The DataManager logger and settings listener are used without null checks, so both must
        // be set before a reminder broadcast arrives.
        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21,
                this.getClass().getSimpleName() + ".onReceive()" + " intent action : " + intent.getAction());

        if (intent.getAction().equals("com.soltetix.contour.reminders.localbroadcast")) {

            String message = intent.getStringExtra("reminder_message");
            String reminderId = intent.getStringExtra("reminder_id");
            boolean isSetFromEditView = intent.getBooleanExtra("reminder_source", false);
            boolean isIMBReminder = intent.getBooleanExtra("reminder_imb", false);
            // The worker appends ";0" or ";1" to IMB ids, so any id containing ';' counts as IMB
            // here, whatever the extra says.
            if (reminderId.contains(";")) {
                isIMBReminder = true;
                AppLogger.debug(this.getClass().getSimpleName() + ".onReceive()", "IMB Reminder");
            }

            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, this.getClass().getSimpleName()
                    + ".onReceive()"
                    + " Local Reminder Broadcast Received. isSetFromEditView : " + isSetFromEditView
                    + " isIMBReminder : " + isIMBReminder);
            AppLogger.debug(this.getClass().getSimpleName() + ".onReceive()", " LOCAL REMINDER BROADCAST RECEIVED"
                    + " isSetFromEditView : " + isSetFromEditView + " isIMBReminder : " + isIMBReminder);
            // With no message, neither the timer write nor the snooze prompt happens.
            if (message != null) {
                DataManager.getInstance().getLogger().writeNotifyCriticalLowHighTimer(reminderId);
                if (!isIMBReminder) {
                    DataManager.getInstance().getSettingsListener()
                            .showSnoozePromptDialog(0, message, reminderId, isSetFromEditView);
                }
            }
        }
    }
}
