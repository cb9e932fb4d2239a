/*
 * Drives reminders end to end under Robolectric: ReminderManager stores a reminder and arms an
 * AlarmManager alarm, the test fires that alarm through the shadow, and the app then posts a
 * notification or shows a prompt, depending on whether a screen is resumed. setUp clears the
 * static state that would otherwise carry one test's screens and manager into the next. It also
 * installs a WorkManager that runs work on the calling thread, so results are visible as soon as a
 * call returns. Boot is simulated by cancelling every alarm and sending the boot broadcast, so any
 * alarm found afterwards was armed again from stored data. A last test follows a push data message
 * from FirebaseService to the details screen.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import app.reminder.ActivityHelper;
import app.reminder.ReminderManager;

/** Reminders from ReminderManager through alarm, worker, notification or prompt, snooze and boot; push. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Each test is a new app process: no screen resumed yet, no reminder manager made yet.
        setStatic(ActivityHelper.class, "resumedCount", 0);
        ActivityHelper.update();
        // Nulling the singleton makes the next getInstance build a manager bound to this test's
        // application rather than reuse one from an earlier test.
        setStatic(ReminderManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        alarms = app.getSystemService(AlarmManager.class);
        // WorkManager as the app sets it up, with its work run on the calling thread.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).build();
        // With both executors running tasks inline, work queued when an alarm fires finishes
        // inside fire(), before any assertion runs.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(Runnable::run), true));
    }

    /**
     * Writes a private static field by reflection; the null target is what Field.set takes for a
     * static field.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Today's 08:00 as the core hands reminder dates over. */
    private static String eightToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The format has no zone and no milliseconds, so the time is local; later in the day it is
        // already past, and the manager has to move it on itself.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime());
    }

    /**
     * Expected trigger for a daily 08:00 reminder, with milliseconds zeroed for comparison.
     */
    private static long nextEight() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // At 09:15 the check adds a day and gives tomorrow 08:00; at 07:00 it keeps today; exactly
        // 08:00:00.000 is not rolled.
        if (c.getTimeInMillis() < now) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    /**
     * Scans every scheduled alarm for a PendingIntent whose saved intent has the given reminder_id
     * extra; with several matches the last one wins, and null means none is armed.
     */
    private ScheduledAlarm alarmFor(String reminderId) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (reminderId.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("reminder_id"))) found = a;
        }
        return found;
    }

    /**
     * The fourth argument is true here, where the one-time reminder in
     * deletedOneTimeReminderStaysOffAfterBoot passes false.
     */
    private ScheduledAlarm addDaily(String id) {
        ReminderManager.getInstance(app).addReminder(1, "Take insulin", eightToday(), true, id, false);
        return alarmFor(id);
    }

    /**
     * Fires through the shadow, which sends the alarm's PendingIntent, then idles the main looper
     * so the receiver and anything it posts have run before the caller asserts.
     */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void boot() {
        // Cancelling first means every alarm seen after the broadcast was armed by the boot
        // handling, not left over from before.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyReminderAtEightArmsTheNextEightOClock() {
        ScheduledAlarm alarm = addDaily("daily");
        assertNotNull(alarm);
        // The code keeps the current second's milliseconds when it rolls a past time on.
        assertTrue(Math.abs(alarm.triggerAtTime - nextEight()) < 1000);
        assertEquals("com.soltetix.contour.reminders.OnAlarmReceiver",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedInTheBackgroundPostsANotificationThatOpensReminders() {
        // Pausing and stopping leaves no resumed screen, which is what sends the fired reminder to
        // a notification instead of a prompt.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        fire(addDaily("background"));

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Take insulin"));
        // The tap intent reopens MainActivity with the Reminders action, and an activity built
        // from it shows the prompt with the same text.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Reminders", tap.getAction());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Take insulin", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reminderMessageTV)).getText().toString());
        // The daily reminder is armed for the next day.
        assertNotNull(alarmFor("background"));
    }

    @Test
    public void firedInFrontShowsThePromptAndFifteenMinutesArmsASnooze() {
        // launch leaves MainActivity resumed, so the fired reminder shows its prompt rather than a
        // notification.
        AppStartTest.launch();
        fire(addDaily("front"));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Take insulin", ((TextView) prompt.findViewById(R.id.reminderMessageTV)).getText().toString());
        prompt.findViewById(R.id.snoozeButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Read before the click: now with seconds and milliseconds dropped, plus 15 minutes; at
        // 10:42:37 this gives 10:57:00.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.MINUTE, 15);
        confirm.findViewById(R.id.remindIn15MinsButton).performClick();

        // The snooze is its own alarm, keyed by the reminder id with _snooze appended.
        ScheduledAlarm snooze = alarmFor("front_snooze");
        assertNotNull(snooze);
        long late = snooze.triggerAtTime - expected.getTimeInMillis();
        assertTrue(late == 0 || late == 60000); // the minute may turn between the two readings
        // A reminder shown as a prompt posts no notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void thirtyMinuteSnoozeIsArmedAgainAfterBoot() {
        AppStartTest.launch();
        fire(addDaily("thirty"));
        ShadowDialog.getLatestDialog().findViewById(R.id.snoozeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remindIn30MinsButton).performClick();
        // The exact trigger is kept so the check after boot can show the snooze was stored and
        // rearmed at the same moment, not counted again from the boot.
        long at = alarmFor("thirty_snooze").triggerAtTime;

        boot();
        assertEquals(at, alarmFor("thirty_snooze").triggerAtTime);
    }

    @Test
    public void bootArmsTheStoredReminderAgain() {
        addDaily("boot");
        boot();
        ScheduledAlarm alarm = alarmFor("boot");
        assertNotNull(alarm);
        // The boot path also ends on the next 08:00, within the same one-second tolerance as the
        // first test.
        assertTrue(Math.abs(alarm.triggerAtTime - nextEight()) < 1000);
    }

    @Test
    public void deletedOneTimeReminderStaysOffAfterBoot() {
        ReminderManager reminders = ReminderManager.getInstance(app);
        reminders.addReminder(1, "Walk", eightToday(), false, "weekly", false);
        assertNotNull(alarmFor("weekly"));
        reminders.deleteReminder("weekly");
        boot();
        // Nothing rearmed for this id after boot shows the deletion also removed the stored
        // reminder the boot handling reads.
        assertEquals(null, alarmFor("weekly"));
    }

    /** With no core logger set yet (a fresh process after boot), a date that doesn't parse arms nothing. */
    @Test
    public void unparsableDateWithoutALoggerArmsNoAlarm() {
        DataManager.getInstance().setLogger(null);
        // This text does not match the yyyy-MM-dd'T'HH:mm:ss form that eightToday produces; the
        // call has to return without throwing and without arming an alarm.
        ReminderManager.getInstance(app).addReminder(1, "Take insulin", "08:00 today", true, "baddate", false);
        assertEquals(null, alarmFor("baddate"));
    }

    @Test
    public void pushMessageNotificationOpensItsDetails() {
        // setupService creates the service, and onMessageReceived is then called directly with a
        // message that carries only data fields.
        FirebaseService service = Robolectric.setupService(FirebaseService.class);
        service.onMessageReceived(new RemoteMessage.Builder("contour@push")
                .addData("title", "New report").addData("body", "Your weekly report is ready")
                .addData("templateId", "7").build());

        // The posted notification is read back under id 1.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // A user who has accepted the licence: the main screen opens no licence page first.
        app.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit().putBoolean("eulaPPAccepted", true).commit();
        assertEquals("New report", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The preference is committed before MainActivity is built from the tap intent;
        // MainActivity then starts the details screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The data key templateId arrives as the templateID extra, and its value stays the string
        // 7.
        assertEquals("7", details.getStringExtra("templateID"));
        NotificationDetailsActivity shown = Robolectric.buildActivity(NotificationDetailsActivity.class, details).setup().get();
        assertEquals("New report", ((TextView) shown.findViewById(R.id.text_notification_title)).getText().toString());
        assertEquals("Your weekly report is ready",
                ((TextView) shown.findViewById(R.id.text_notification_message)).getText().toString());
    }
}
