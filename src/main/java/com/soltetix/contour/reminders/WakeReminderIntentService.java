/*
 * A WorkManager worker that delivers a fired reminder. The alarm receiver calls acquireWakeLock
 * before it enqueues this worker. doWork runs doReminderWork and, in its finally block, releases
 * one hold of the shared static wake lock. doReminderWork reads the reminder fields from the input
 * Data. If the app is not in the background, it broadcasts them to ReminderNotificationReciever;
 * otherwise it posts a high-priority notification that opens MainActivity, then calls
 * ReminderManager's deleteIfPreMeal and, for IMB ids, cancelImbReminder. In both cases a positive
 * type triggers the logger's smart-reminder cleanup.
 */
package com.soltetix.contour.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import app.reminder.ActivityHelper;
import app.reminder.ReminderManager;
import app.util.AppLogger;
import app.util.AppUtils;

public class WakeReminderIntentService extends Worker {
    Context context;
    /**
     * One lock is shared by the receiver and every worker in the process, and getWakeLock creates
     * it lazily.
     */
    private static PowerManager.WakeLock wakeLock;

    public WakeReminderIntentService(Context context, WorkerParameters params) {
        super(context, params);
        // The application context is kept for system services, resources and broadcasts.
        this.context = getApplicationContext();
    }

    public static void acquireWakeLock(Context context) {
        getWakeLock(context).acquire();
    }

    /**
     * Being synchronized ensures that concurrent first calls create one lock, not two.
     */
    synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.soltetix.contour.taskreminder.Static");
            // With reference counting, two alarms that fire close together take two holds. The
            // first worker's release leaves the count at one, so the lock stays held until the
            // second worker releases it.
            wakeLock.setReferenceCounted(true);
        }
        return (wakeLock);
    }


    @Override
    public ListenableWorker.Result doWork() {
        try {
            // Any exception is logged and reported as failure, which WorkManager does not retry.
            doReminderWork(getInputData());
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        } finally {
            // The release runs after both success and failure. The isHeld check avoids releasing a
            // lock with no holds, which the platform rejects with an exception.
            if (getWakeLock(this.context).isHeld()) {
                try {
                    getWakeLock(this.context).release();
                } catch (Exception e) {
                    AppLogger.debug("", "Exception caused while releasing lock");
                    if (AppLogger.logsEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The parameter is not read; the method calls getInputData() again, which is the same Data
     * that doWork passes in.
     */
    public void doReminderWork(Data inputData) {
        Data workData = getInputData();

        AppLogger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& ReminderService", "Doing work.");
        String reminderId = workData.getString("reminder_id");
        String reminderMessage = workData.getString("reminder_message");
        // The prefixed title is used only as the text of non-IMB notifications.
        String reminderTitle = AppUtils.getLocalizedText(R.string.comm_remindertime, getApplicationContext()) + " " + reminderMessage;
        boolean isSetFromEditView = workData.getBoolean("reminder_source", false);
        boolean isIMBReminder = workData.getBoolean("reminder_imb", false);
        int alarmNotificationType = workData.getInt("diabetes_type", 0);
        AppLogger.debug("ReminderService", "Doing work." + " issetfromeditview : " + isSetFromEditView);
        boolean isInBackground = ActivityHelper.isInBackground();

        // IMB ids get ";0" appended when the app is in the background and ";1" otherwise, so
        // "IMB;…" becomes "IMB;…;1" for the foreground broadcast.
        if (reminderId != null && reminderId.startsWith("IMB")) {
            reminderId += ";";
            reminderId += isInBackground ? "0" : "1";
        }

        // In front the app shows its own prompt; in the background the reminder is a notification.
        if (!isInBackground) {
            AppLogger.debug("ReminderService.doReminderWork()", " Sending local broadcast");

            Intent intent = new Intent(getApplicationContext(), ReminderNotificationReciever.class);
            intent.setAction("com.soltetix.contour.reminders.localbroadcast");
            intent.putExtra("reminder_id", reminderId);
            intent.putExtra("reminder_message", reminderMessage);
            intent.putExtra("reminder_source", isSetFromEditView);
            intent.putExtra("reminder_imb", isIMBReminder);
            context.sendBroadcast(intent);
            AppLogger.debug("ReminderService.doReminderWork()", " Sent local broadcast");

        } else {
            // PendingIntents for the same activity and action differ only by request code, so
            // hashing the suffixed id keeps the extras of different reminders apart.
            int requestCode = reminderId.hashCode();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction("Reminders");
            intent.putExtra("reminder_id", reminderId);
            intent.putExtra("reminder_imb", isIMBReminder);
            intent.putExtra("reminder_source", isSetFromEditView);
            intent.putExtra("reminder_message", reminderMessage);
            intent.putExtra("imb_notification_type_followup",
                    workData.getBoolean("imb_notification_type_followup", false));
            // An existing MainActivity on top of the task is reused and receives this intent as a
            // new intent, instead of a second copy being started.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The intent can be sent only once, and FLAG_IMMUTABLE keeps the extras fixed, which
            // newer Android versions require a mutability flag to state.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    requestCode, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            String onyxLabel = this.context.getString(R.string.comm_onyxbtn);
            // IMB notifications show the message alone, while other reminders show the
            // title-prefixed text.
            String reminderDescription = isIMBReminder ? reminderMessage : reminderTitle;

            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_launcher);


            // The channel id must match the channel created below, which Android O and later
            // require before the notification is shown.
            NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), "Contour_Channel")
                    .setSmallIcon(R.drawable.ic_status_bar) //small icon
                    .setTicker(onyxLabel) //ticker
                    .setWhen(0L) //timestamp
                    .setLargeIcon(largeIconBitmap)
                    .setAutoCancel(true) //auto cancel
                    .setContentTitle(onyxLabel) //title
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(reminderDescription)
                    )
                    .setPriority(NotificationCompat.PRIORITY_MAX) //priority
                    .setContentIntent(contentIntent) //Pending intent
                    .setContentText(reminderDescription); //body text

            Notification notification = b.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // DEFAULT_SOUND affects only pre-O devices; on O and later, the channel's importance
            // governs sound.
            notification.defaults |= Notification.DEFAULT_SOUND;

            NotificationManager manager = (NotificationManager) this.context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

          // Creating a channel with an existing id is allowed and does not reset the user's
          // settings for it, so repeating it on every notification is harmless.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel mChannel = new NotificationChannel(
                    "Contour_Channel", "Contour",
                  NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(mChannel);
          }


          // Using the reminder id as the tag with the constant id 0 makes a repeat of the same
          // reminder replace its earlier notification, while different reminders stack.
          manager.notify(reminderId, 0, notification);


            ReminderManager.getInstance(getApplicationContext()).deleteIfPreMeal(reminderId);
            // lastIndexOf(';') finds the separator appended above, so the substring gives back the
            // id as the alarm delivered it.
            if (reminderId.startsWith("IMB")) {
                // The request code is stored under the id without the ";0"/";1" suffix.
                ReminderManager.getInstance(getApplicationContext())
                        .cancelImbReminder(reminderId.substring(0, reminderId.lastIndexOf(';')));
            }
        }
        // This cleanup runs after either branch, but only when the alarm carried a positive type
        // and the logger exists.
        if (alarmNotificationType > 0) {
            if (DataManager.getInstance().getLogger() != null) {
                DataManager.getInstance().getLogger().deleteSmartReminderIfExhausted();
            }
        }

    }
}
