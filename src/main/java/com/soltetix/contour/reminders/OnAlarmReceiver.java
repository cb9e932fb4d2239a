/*
 * Handles an alarm broadcast for a single reminder and hands the work on to WorkManager. onReceive
 * drops a repeat delivery of the same reminder id within two seconds. It then builds the message
 * text: for ids starting with "IMB" the text is composed from the id's semicolon-separated fields,
 * and otherwise it is taken from the extras. It re-arms recurring reminders through
 * ReminderManager, takes the shared wake lock and enqueues a one-time WakeReminderIntentService
 * request. The reminder values travel from onReceive to buildWorkData through instance fields, so
 * buildWorkData is only meaningful after onReceive has assigned them.
 */
package com.soltetix.contour.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import app.model.ReminderTextMap;
import app.reminder.ReminderManager;
import app.util.AppLogger;
import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class OnAlarmReceiver extends BroadcastReceiver {
    /**
     * The log tag is the canonical name of Android's ComponentInfo class, not of this receiver.
     */
    private final static String LOG_TAG = ComponentInfo.class.getCanonicalName();

    /**
     * These static fields hold the duplicate-filter state, shared by every receiver instance for
     * as long as the process lives.
     */
    private static String lastReminderId = null;
    private static long lastReceivedTime = 0;

    /**
     * These instance fields are filled in onReceive and read back by buildWorkData.
     */
    String reminderId, reminderMessage;
    boolean fromEditView, isImb, isRecursive, isImbFollowup;
    int alarmNotificationType;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug(LOG_TAG, "FILTER1 &&&&&&&&&&&&&&&&&&&&&&&&& Received wake up from alarm manager. at : "
                + Calendar.getInstance().getTime().toString());
        Bundle bundle = intent.getExtras();
        Context mContext = context;

        reminderId = bundle.getString("reminder_id");

        // Ignore the same alarm delivered twice within two seconds.
        if (lastReminderId != null && lastReminderId.equals(reminderId)
                && ((System.currentTimeMillis() - lastReceivedTime) < 2000)) {
            return;
        }

        // The timestamp is updated only for accepted deliveries, so the window counts from the
        // last processed alarm. For the same id at 0, 1500 and 2500 ms, the first is processed,
        // the second is dropped, and the third is processed because 2500 - 0 is at least 2000.
        lastReminderId = reminderId;
        lastReceivedTime = System.currentTimeMillis();

        // For IMB ids the reminder_message extra is ignored and the text is rebuilt from the id
        // and the time-of-day extras.
        String message = reminderId.startsWith("IMB") ? buildMessage(reminderId, context, bundle)
                : bundle.getString("reminder_message");
        this.reminderMessage = MainActivity.decodeFromNonLossyAscii(message);
        fromEditView = bundle.getBoolean("reminder_source");

        isRecursive = bundle.getBoolean("reminder_is_recursive");

        isImb = bundle.getBoolean("reminder_imb");
        // A missing type reads as 0, and only positive values make the worker run its
        // smart-reminder cleanup.
        alarmNotificationType = bundle.getInt("diabetes_type", 0);

        if (isRecursive) {
            long interval = bundle.getLong("reminder_interval");
            long referenceTime = bundle.getLong("reminder_time");

            Calendar cal = Calendar.getInstance();
            // The next occurrence is computed from the current time by ReminderManager.add with
            // the stored interval, and it is scheduled before the current reminder is delivered.
            cal = ReminderManager.add(cal, interval);
            AppLogger.debug(LOG_TAG, "FILTER1 : Recursive Alarm Time : " + cal.getTime());
            ReminderManager reminderManager = ReminderManager.getInstance(mContext);
            reminderManager.setRecursiveReminder(reminderId, cal, interval, reminderMessage);
        }

        // This takes one hold on the static reference-counted wake lock, which the worker's doWork
        // releases in its finally block.
        WakeReminderIntentService.acquireWakeLock(context);

        Intent workIntent = new Intent(context, ReminderService.class);
        workIntent.putExtra("reminder_id", reminderId);
        workIntent.putExtra("reminder_message", reminderMessage);
        workIntent.putExtra("reminder_source", fromEditView);
        workIntent.putExtra("reminder_imb", isImb);

        // The follow-up flag must be set here, before buildWorkData copies the fields into the
        // work Data.
        isImbFollowup = isFollowupReminder(reminderId);
        workIntent.putExtra("imb_notification_type_followup", isImbFollowup);

        if (alarmNotificationType > 0) {
            workIntent.putExtra("diabetes_type", alarmNotificationType);
        }

        // The worker receives this Data.
        WorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(WakeReminderIntentService.class)
                .setInputData(buildWorkData()).build();
        WorkManager.getInstance(context.getApplicationContext()).enqueue(myWorkRequest);
    }

    /**
     * Booleans and the type keep their types, as the worker reads them.
     */
    private Data buildWorkData() {
        // alarmNotificationType is always put, 0 included, and the worker reads it with a default
        // of 0, so a missing type and a zero type behave the same way.
        Data.Builder builder = new Data.Builder();
        builder.putString("reminder_id", reminderId);
        builder.putString("reminder_message", reminderMessage);
        builder.putBoolean("reminder_source", fromEditView);
        builder.putBoolean("reminder_imb", isImb);
        builder.putBoolean("imb_notification_type_followup", isImbFollowup);
        builder.putInt("diabetes_type", alarmNotificationType);
        return builder.build();
    }

    /**
     * Turns an "HH:mm" string into a localized time. For example, "19:05" is parsed to that time
     * on 1 January 1970, then formatted by DateUtils as "7:05 PM" or "19:05" according to the
     * device's 24-hour setting. If parsing fails, the input string is returned unchanged.
     */
    private String formatTime(String message, Context context) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Date date = dateFormat.parse(message);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());

            Locale defaultLocal = Locale.getDefault();
            Locale appLocal = DataManager.getInstance().getCurrentLocale();

            // The JVM default locale is switched to the app's language with the device's country,
            // and it stays that way for the rest of the process after this method returns.
            Locale.setDefault(new Locale(appLocal.getLanguage(), defaultLocal.getCountry()));
            return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME);
        } catch (ParseException e) {
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Builds the IMB reminder text from the ';'-split id. Field 2 must be an integer notification
     * type and field 5 tells a "daily" reminder from any other kind. Daily ids also need field 6,
     * so an id with too few fields or a non-numeric field 2 throws, and the exception leaves
     * onReceive. Non-IMB ids get an empty string.
     */
    private String buildMessage(String reminderId, Context context, Bundle bundle) {
        String message = "";
        if (reminderId.startsWith("IMB")) {
            String delimter = ";";
            String[] reminderIdArray = reminderId.split(delimter);
            String reminderType = reminderIdArray[5];

            boolean isDaily = "daily".equals(reminderType);
            int notitificationType = Integer.parseInt(reminderIdArray[2]);
            if (isDaily) {
                String reminderVal = reminderIdArray[6];
                // The whole value must be digits: "3" gives a limit of 3, while "" or "3a" falls
                // back to 4.
                int limit = reminderVal.matches("\\d+") ? Integer.parseInt(reminderVal) : 4;
                message = AppUtils.getLocalizedText(ReminderTextMap.getReminderText(
                        notitificationType, limit), context);
                // Types 7 and 8 have a text with two format slots, which are filled with the
                // localized start and end times from the bundle.
                if (notitificationType == 7 || notitificationType == 8) {
                    String from = bundle.getString("reminder_tod_start_time");
                    String to = bundle.getString("reminder_tod_end_time");
                    message = String.format(message, formatTime(from, context),
                            formatTime(to, context));
                }
            } else {
                // Types 1 and 2 use text variant 5 and skip the patternsinfoavailabale wrapper.
                // All other non-daily types take the wrapped branch, matching isFollowupReminder.
                boolean isPatternNotFound = (notitificationType == 2 || notitificationType == 1);
                if (isPatternNotFound) {
                    message = AppUtils.getLocalizedText(ReminderTextMap.getReminderText(
                            notitificationType, 5), context);
                } else {
                    String msgFormat = AppUtils.getLocalizedText(ReminderTextMap
                            .getReminderText(notitificationType, 0), context);
                    if (notitificationType == 20 || notitificationType == 21) {
                        // For types 20 and 21, the last id field is taken as a date, localized,
                        // and inserted into the type's text.
                        String lastDate = reminderIdArray[reminderIdArray.length - 1];
                        lastDate = AppUtils.formatDateTimeLocal(lastDate, context);
                        msgFormat = String.format(msgFormat, lastDate);
                    }

                    // The type-specific text becomes the argument of the patternsinfoavailabale
                    // format string.
                    message = String.format(AppUtils.getLocalizedText(R.string.patternsinfoavailabale,
                            context), msgFormat);
                }
            }
        }
        return message;
    }

    /**
     * Returns true only for IMB ids whose field 5 is not "daily" and whose field 2 is neither 1
     * nor 2. For example, fields 2 = "20" and 5 = "weekly" give true. Any parsing failure, such as
     * too few fields or a non-numeric type, gives false instead of throwing.
     */
    private boolean isFollowupReminder(String reminderId) {
        if ((reminderId != null) && (reminderId.startsWith("IMB"))) {
            try {
                String delimter = ";";
                String[] reminderIdArray = reminderId.split(delimter);
                String reminderType = reminderIdArray[5];

                int notitificationType = Integer.parseInt(reminderIdArray[2]);
                return !("daily".equals(reminderType) || (notitificationType == 2 || notitificationType == 1));
            } catch (Exception e) {
                // malformed id: not a follow-up
            }
        }
        return false;
    }
}
