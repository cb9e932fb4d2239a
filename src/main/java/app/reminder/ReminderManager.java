/*
 * Schedules, stores, restores and cancels reminder alarms, and shows their dialogs and
 * notifications. Time reminders live as comma-separated records in "pref_reminders" (type code,
 * id, message, date, repeat flag), and smart reminders live in "pref_smart_reminders" with an
 * extra diabetes-type field. Each alarm's request code is kept in "pref_imb_reminders" under the
 * reminder key, or, for smart alarms, in "pref_delete_smart_reminders" keyed by the code itself.
 * The add methods save a record and schedule an exact alarm, the *FromPreference methods replay
 * the stores, and deleteReminder and the logout paths rebuild PendingIntents from the stored codes
 * to cancel them. getInstance must run first, because most methods read the static appContext, and
 * setContext is needed before any dialog.
 */
package app.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;
import com.soltetix.contour.reminders.OnAlarmReceiver;

import app.util.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderManager {
    /**
     * This field is static and is replaced on each getInstance call, so the last caller's context
     * is the one every later call and listener uses.
     */
    static Context appContext;
    private static ReminderManager instance;
    /**
     * Set through setContext. The confirm dialog and the security dialog are built on it, and
     * showSecurityDialog does nothing while it is null.
     */
    Context activityContext;
    /**
     * addCancelledId replaces this with a new one-element list on each call, so it holds only the
     * last id passed. It is null until the first call.
     */
    ArrayList<String> cancelledIds;
    /**
     * The fixed two-character keys that cancelIfScheduled accepts. Each key maps to its own
     * numeric value.
     */
    private final Map<String, Integer> hourCodes = new HashMap<>();
    private AlarmManager alarmManager;
    private Hashtable alarmTimes;
    private Hashtable alarmIds;
    private List<PendingIntent> pendingIntents;
    /**
     * Request codes handed out in this process, which nextRequestCode checks to avoid reuse. The
     * list is not persisted, so it starts empty after a restart.
     */
    private List<Integer> requestCodes;
    /**
     * Kept so that a second refused alarm does not stack another dialog while one is showing.
     */
    private Dialog snoozeDialog;
    /**
     * Set when AlarmManager throws SecurityException for an exact alarm. Any cancellation in
     * deleteReminder or cancelSmartReminder resets it to false.
     */
    private boolean exactAlarmDenied;

    private ReminderManager(Context appContext) {
        this.appContext = appContext;
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        alarmTimes = new Hashtable();
        alarmIds = new Hashtable();
        pendingIntents = new ArrayList<>();
        requestCodes = new ArrayList<>();

        hourCodes.put("10", 10);
        hourCodes.put("11", 11);
        hourCodes.put("12", 12);
        hourCodes.put("13", 13);
        hourCodes.put("14", 14);
        hourCodes.put("15", 15);
        hourCodes.put("20", 20);
        hourCodes.put("21", 21);
        hourCodes.put("22", 22);
        hourCodes.put("23", 23);
        hourCodes.put("24", 24);
    }

    /**
     * Reads a code written by saveImbRequestCode. A key with no entry yields -1111.
     */
    private int getStoredRequestCode(String key) {

        SharedPreferences preferences = appContext.getSharedPreferences("pref_imb_reminders", Context.MODE_PRIVATE);
        return preferences.getInt(key, -1111);
    }

    /**
     * The current time is truncated to whole seconds, so a reminder in the current second does not
     * count as expired. If the clock round trip fails, nothing counts as expired.
     */
    private boolean isExpired(Calendar reminderTime) {
        Calendar currentTime = getCurrentTime();
        AppLogger.debug("ReminderManager.isExpired()", " currentTime : " + currentTime);

        boolean isExpired = false;

        if (currentTime != null) {
            if (reminderTime.compareTo(currentTime) < 0) {
                isExpired = true;
                AppLogger.debug("ReminderManager.isExpired()", " reminderTime is experd : " + reminderTime);
            }
        }
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.isExpired() : " + isExpired + " time : " + reminderTime);
        return isExpired;
    }

    /**
     * Returns true only when the pref_reminders entry whose key equals reminderID has 4 as its
     * first field. Every entry's first field is parsed, so a non-numeric one throws
     * NumberFormatException.
     */
    private boolean isRecursiveReminder(String reminderID) {

        boolean isPremeal = false;
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        Map<String, ?> userPrefMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : userPrefMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String str[] = value.split(",");
            int type = 0;
            if (reminderID.equals(key)) {
                if (str[0] != null) {
                    type = Integer.parseInt(str[0]);
                }
                if (type == 4) isPremeal = true;
            }
        }

        AppLogger.debug("ReminderManager.isRecursiveReminder()", " isPremeal : " + isPremeal);
        return isPremeal;
    }

    /**
     * Debug dump of pref_reminders, called after each save and each removal.
     */
    private void printPreferences() {
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        Map<String, ?> userPrefMap = userPref.getAll();
        AppLogger.debug("------------------ ReminderManager.printPreference() Start -----------------", " ");
        for (Map.Entry<String, ?> entry : userPrefMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            AppLogger.debug("ReminderManager.printPreference()", " key : " + key + " values : " + value);
        }

        AppLogger.debug("------------------ ReminderManager.printPreference() End -----------------", " ");
    }

    /**
     * For id "A1", the prefix test removes "A1_snooze" and date-suffixed keys but not "A10",
     * because the underscore is part of the prefix. All removals are staged on one editor and
     * committed together.
     */
    private void removeFromPreference(String identifier) {
        AppLogger.debug("ReminderManager.removeFromPreference()", "identifier : " + identifier);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.removeFromPreference() reminderID :  " + identifier);
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();
        prefsEditor.remove(identifier);
        // addReminder keys a one-time type-1 record (and a snooze) as identifier + "_" + suffix.
        for (String key : userPref.getAll().keySet()) {
            if (key.startsWith(identifier + "_")) prefsEditor.remove(key);
        }
        prefsEditor.commit();
        printPreferences();
    }

    /**
     * An absent key, including the "<<NOTFOUND>>" sentinel, leaves the store unchanged.
     */
    private void removeImbPreference(String key) {
        SharedPreferences userPref = appContext.getSharedPreferences("pref_imb_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();
        prefsEditor.remove(key);
        prefsEditor.commit();
    }

    /**
     * When the store has any entry, the editor's clear() makes the commit empty the whole store.
     * The identifier appears only in the logs.
     */
    private void removeSmartReminderFromPreference(String identifier) {
        AppLogger.debug("ReminderManager.removeSmartReminderFromPreference()", "identifier : " + identifier);

        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.removeSmartReminderFromPreference() diabetesType :  " + identifier);

        SharedPreferences userPref = appContext.getSharedPreferences("pref_delete_smart_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();

        Map<String, ?> prefsMap = userPref.getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            prefsEditor.remove(entry.getKey());
            prefsEditor.clear();
        }
        prefsEditor.commit();
    }

    /**
     * Copies the dialog's current window attributes and overrides width and height with
     * MATCH_PARENT, so the dialog fills the window. A null dialog, or one whose window is missing,
     * is left unchanged.
     */
    final void sizeDialogToWindow(Dialog dialog) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        WindowManager.LayoutParams dialogParams = null;
        try {
            if (dialog != null)
                dialogParams = dialog.getWindow().getAttributes();
        } catch (NullPointerException e) {
        }
        if (dialogParams != null) {
            params.copyFrom(dialogParams);
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (dialog != null)
                dialog.getWindow().setAttributes(params);
        }
    }

    /** The low 28 bits of the clock, stepped past codes already used in this run, and kept as used. */
    private int nextRequestCode() {
        // The cast happens before the mask, and the mask drops the sign bit, so codes are never
        // negative. A clock of 0x18F2A3B4C5D gives 0xA3B4C5D.
        int requestCode = (int) System.currentTimeMillis() & 0xfffffff;
        while (requestCodes.contains(requestCode)) requestCode = (requestCode + 1) & 0xfffffff;
        requestCodes.add(requestCode);
        return requestCode;
    }

    /**
     * Persisting the code lets cancellation rebuild a matching PendingIntent later. A second save
     * under the same key overwrites the first, so only the newest code for that key can be
     * cancelled.
     */
    private void saveImbRequestCode(String key, int requestCode) {
        SharedPreferences userPref = appContext.getSharedPreferences("pref_imb_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();
        prefsEditor.putInt(key, requestCode);
        prefsEditor.commit();
    }

    /**
     * The details are stored under the third argument, and addSmartReminder passes its date string
     * there. The record is therefore keyed by date, and the other parameters appear only in the
     * log.
     */
    private void saveSmartReminderToPreference(int type, String message, String
            identifier, boolean isRepeat, String id, boolean isSetFromEditView, int diabetesType, String
                                                       details) {

        AppLogger.debug("ReminderManager.saveSmartReminderToPreference()",
                "identifier : " + id + " details : " + details);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.saveSmartReminderToPreference() notificationIdentifier : " + id + " details : " + details);

        SharedPreferences reminderPreferences = appContext.getSharedPreferences("pref_smart_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = reminderPreferences.edit();
        prefsEditor.putString(identifier, details);

        Map<String, ?> reminderMap = reminderPreferences.getAll();
        for (Map.Entry<String, ?> entry : reminderMap.entrySet()) {
            String key = entry.getKey();
        }
        prefsEditor.commit();
    }

    /**
     * Maps each smart alarm's request code, written as a decimal string key, to its diabetes type.
     * cancelSmartReminder walks this store to rebuild every smart PendingIntent.
     */
    private void saveSmartStoredToPreference(String requestCode, int diabetesType) {
        AppLogger.debug("ReminderManager.saveSmartReminderStoredToPreference()",
                "ID : " + requestCode + " uniqueID : " + diabetesType);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.saveSmartReminderStoredToPreference() ID : " + requestCode + " uniqueID : " + diabetesType);
        SharedPreferences reminderPreferences = appContext.getSharedPreferences("pref_delete_smart_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = reminderPreferences.edit();
        prefsEditor.putInt(requestCode, diabetesType);
        prefsEditor.commit();
    }

    /**
     * A snooze is written as a type-1 record with repeat false, so setRemindersFromPreference
     * replays it. The isRepeat and isSetFromEditView arguments are not stored.
     */
    private void saveSnoozeToPreference(String id, String date, String message, boolean
            isRepeat, boolean isSetFromEditView) {
        String details = "1" + "," + id + "," + message + "," + date + "," + String.valueOf(false);
        saveToPreference(id, details);
    }

    /**
     * Location records share pref_reminders but start with 2. setRemindersFromPreference and the
     * logout scan skip them, while isTimeReminderConfigured still counts them.
     */
    private void saveLocationToPreference(String id, String details) {

        AppLogger.debug("ReminderManager.saveToPreference()", "saveToLocationPreference identifier : " + id + " details : " + details);

        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();
        prefsEditor.putString(id, details);
        prefsEditor.commit();
    }

    /**
     * Overwrites any record under the same key, and commit() writes synchronously before the
     * method returns.
     */
    private void saveToPreference(String identifier, String details) {

        AppLogger.debug("ReminderManager.saveToPreference()", "identifier : " + identifier + " details : " + details);
        if (DataManager.getInstance().getLogger() != null) {
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.saveToPreference() reminderID : " + identifier + " details : " + details);
        }
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();
        prefsEditor.putString(identifier, details);
        prefsEditor.commit();
        printPreferences();
    }

    /**
     * Splits the interval into milliseconds, seconds, minutes, hours and whole days, and adds each
     * to its own field. The day part goes through Calendar.DATE, so it keeps the wall-clock time.
     * Example: 90061001 ms adds 1 ms, 1 s, 1 min, 1 h and 1 day.
     */
    public static Calendar add(Calendar calendar, long interval) {
        Calendar result = (Calendar) calendar.clone();

        long remains = interval;

        long millis = remains % 1000;
        remains /= 1000;
        result.add(Calendar.MILLISECOND, (int) millis);

        long seconds = remains % 60;
        remains /= 60;
        result.add(Calendar.SECOND, (int) seconds);

        long minutes = remains % 60;
        remains /= 60;
        result.add(Calendar.MINUTE, (int) minutes);

        long hours = remains % 24;
        remains /= 24;
        result.add(Calendar.HOUR, (int) hours);

        result.add(Calendar.DATE, (int) remains);

        return result;

    }

    /**
     * Works on ids split on ";". When the sixth token is "daily" and the third is 7 or 8, it
     * attaches the start and end time of day that the logger reports for the fourth token. Fewer
     * than six tokens, a non-numeric third token, or a logger result without ";" makes it throw.
     */
    private void addImbTimeOfDay(String identifier, Context context, Intent intent) {
        if (identifier.startsWith("IMB")) {
            String[] imbTokens = identifier.split(";");
            boolean daily = "daily".equals(imbTokens[5]);
            int hypermult = Integer.parseInt(imbTokens[2]);
            if (daily && (hypermult == 7 || hypermult == 8)) {
                if (DataManager.getInstance().getLogger() != null) {
                    String detectedTimes = DataManager.getInstance().getLogger().getIMBPatternDetectedData(imbTokens[3]);
                    String[] parts = detectedTimes.split(";");
                    String startTOD = parts[0];
                    String endTOD = parts[1];
                    intent.putExtra("reminder_tod_start_time", startTOD);
                    intent.putExtra("reminder_tod_end_time", endTOD);
                }
            }
        }
    }

    /**
     * Only a key in hourCodes reaches cancelSmartReminder. Any other two-character id is ignored.
     */
    private void cancelIfScheduled(String reminderId) {

        if (hourCodes.containsKey(reminderId)) {
            cancelSmartReminder(reminderId);
        }
    }

    /**
     * Removes the request-code entry of the previous weekly occurrence, keyed as id + ";" + ring
     * time minus the interval. For a ring time T, the entry saved for T minus 7 days goes, so the
     * store keeps one entry per week. Only the stored code is removed; no alarm is cancelled here.
     */
    private void storeNextWeeklyOccurrence(Calendar ringTime, String reminderId, long reminderInterval) {

        long triggerAtMillis = ringTime.getTimeInMillis();
        triggerAtMillis -= reminderInterval;
        Calendar triggerAtCal = Calendar.getInstance();
        triggerAtCal.setTimeInMillis(triggerAtMillis);
        String key = reminderId + ";" + formatDateTime(triggerAtCal);
        cancelImbReminder(key);
    }

    /**
     * Cancels every stored smart alarm, not only the identifier's. It then clears that store and
     * drops the identifier's pref_imb_reminders entry.
     */
    private void cancelSmartReminder(String identifier) {
        SharedPreferences userPref = appContext.getSharedPreferences("pref_delete_smart_reminders", Context.MODE_PRIVATE);
        Map<String, ?> reminderMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : reminderMap.entrySet()) {
            String uniqueID = entry.getKey();
            // The values were written with putInt, so the cast unboxes an Integer.
            int diabetesType = (int) entry.getValue();

            // Keys are the decimal request codes written by saveSmartStoredToPreference. A
            // non-numeric key throws NumberFormatException.
            int uID = Integer.parseInt(uniqueID.toString());

            Intent receiverIntent = new Intent(appContext, OnAlarmReceiver.class);
            receiverIntent.putExtra("diabetes_type", diabetesType);
            // PendingIntent matching compares the receiver and the request code, not the extras,
            // so this rebuilt intent finds the alarm scheduled in setSmartOneShotReminder.
            PendingIntent pender = PendingIntent.getBroadcast(appContext, uID, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pender);
            exactAlarmDenied = false;
        }

        removeSmartReminderFromPreference(identifier);
        removeImbPreference(identifier);
    }

    /**
     * Calls cancelSmartReminder for each type-3 record. Because the first call already cancels and
     * clears every stored smart alarm, later records find the code store empty.
     */
    private void cancelSmartRemindersOnLogout(Map<String, ?> prefsMap) {
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String str[] = value.split(",");
            int type = 0;

            AppLogger.debug("ReminderManager.setSmartRemindersFromPreference()", " key : " + key + " values : " + value + " length : " + str.length);

            if (str[0] != null) {
                type = Integer.parseInt(str[0]);
            }

            if (type == 3) {

                String identifier = str[1];

                cancelSmartReminder(identifier);
                AppLogger.debug("LOGOUT-REMINDER", "Smart reminder to be cancelled >> id : " + identifier);
                if (DataManager.getInstance().getLogger() != null)
                    DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.deleteSmartReminderOnLogout() The Smart reminder to be cancelled :  " + identifier);
            }
        }
    }

    /**
     * Parses in the device default time zone. Returns null when the string does not match, and the
     * failure is logged through DataManager's logger when one is set.
     */
    private Calendar parseCalendar(String dateString) {

        AppLogger.debug("ReminderManager.getCalendarFromString()", "dateTime String : " + dateString);

        // The pattern has no zone and no milliseconds, so parsed times always have zero
        // milliseconds and use the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException ex) {
            if (DataManager.getInstance().getLogger() != null)
                DataManager.getInstance().getLogger().logMessage(2, "ANDROID", 414, "Date parse error getCalendarFromString() ");
            if (AppLogger.logsEnabled)
                ex.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        if (date != null) {
            calendar.setTime(date);
            AppLogger.debug("ReminderManager.getCalendarFromString()", "calendar : " + calendar.getTime().toString());
            return calendar;
        }

        return null;
    }

    /**
     * Formats now and parses it back, which truncates to whole seconds so it compares evenly with
     * stored times. It returns null only if that round trip fails.
     */
    private Calendar getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String strDate = sdf.format(new Date());
        AppLogger.debug("ReminderManager.getCurrentTime()", " strDate : " + strDate);
        return parseCalendar(strDate);
    }

    /**
     * Uses the same pattern as parseCalendar, so its output parses back. It also forms the suffix
     * of date-keyed records and of weekly request-code keys.
     */
    private String formatDateTime(Calendar calendar) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(calendar.getTime());
    }

    /**
     * Loads the font from assets again on every call.
     */
    final Typeface getAvenirTypeface() {
        return Typeface.createFromAsset(appContext.getAssets(), "fonts/Avenir-Medium.ttf");
    }

    /**
     * The instance is synchronized and created lazily, but the static context is overwritten even
     * when the instance already exists.
     */
    public static synchronized ReminderManager getInstance(Context appContext) {
        ReminderManager.appContext = appContext;
        if (instance == null) {
            instance = new ReminderManager(appContext);
        }
        return instance;
    }

    /**
     * Steps from one interval after alarmTime until it reaches a time not before now, then
     * rebuilds that time as the current Calendar plus the remaining gap. Example: alarm at 09:00
     * yesterday, daily interval, now 10:00 today. The loop starts at 09:00 today, steps to 09:00
     * tomorrow, and returns now + 23 h. A null result means the clock could not be read.
     */
    private Calendar nextOccurrence(Calendar alarmTime, long intervalMillis) {
        Calendar now = getCurrentTime();
        if (now == null) return null;
        long nowMillis = now.getTimeInMillis();
        Calendar then = add(alarmTime, intervalMillis);
        long thenMillis = then.getTimeInMillis();
        for (; thenMillis < nowMillis; thenMillis += intervalMillis) {
        }
        return add(Calendar.getInstance(), thenMillis - nowMillis);
    }

    /**
     * Returns the first request-code key that starts with id, or the "<<NOTFOUND>>" sentinel. Map
     * order is unspecified, so when several keys match (for "A1", both "A1" and "A10") any one of
     * them may come back.
     */
    private String findStoredKey(String id) {
        Map prefsMap = appContext.getSharedPreferences("pref_imb_reminders", Context.MODE_PRIVATE).getAll();
        for (Object candy : prefsMap.keySet()) {
            if (candy != null && candy instanceof String) {
                String key = (String) candy;
                if (key.startsWith(id)) {
                    return key;
                }
            }
        }
        return "<<NOTFOUND>>";
    }

    public ArrayList<String> getCancelledIds() {
        return cancelledIds;
    }

    public boolean isExactAlarmDenied() {
        return exactAlarmDenied;
    }

    /**
     * Returns true as soon as any pref_reminders record has 4 as its first field. Each record
     * checked must start with an integer, and location records start with 2.
     */
    public boolean isPreMealReminderSet() {
        boolean isReminderSet = false;

        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String value = entry.getValue().toString();
            String[] reminderDetails = value.split(",");
            int diabetesType = 0;
            if (reminderDetails[0] != null) {
                diabetesType = Integer.parseInt(reminderDetails[0]);
            }
            if (diabetesType == 4) {
                isReminderSet = true;
                break;
            }
        }
        AppLogger.debug("ReminderManager.isPreMealReminderSet()", " isReminderSet : " + isReminderSet);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.isPreMealReminderSet() " + isReminderSet);
        return isReminderSet;
    }

    /**
     * Looks for a type-3 record whose second field equals the argument. addSmartReminder writes
     * the reminder identifier into that field, so the argument is compared against identifiers. A
     * null argument or an empty store returns false.
     */
    public boolean isSmartReminderConfigured(String diabetesType) {
        AppLogger.debug("ReminderManager.isSmartReminderConfigured()", " ");
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.isSmartReminderConfigured()");
        if (diabetesType == null) return false;
        SharedPreferences userPref = appContext.getSharedPreferences("pref_smart_reminders", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String str[] = value.split(",");
            int length = str.length;
            AppLogger.debug("ReminderManager.isSmartReminderConfigured()", " key : " + key + " values : " + value + " length : " + str.length);
            if (DataManager.getInstance().getLogger() != null)
                DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.isSmartReminderConfigured() key : " + key + " values : " + value + " length : " + str.length);

            for (int size = 0; size < length; size++) {
                AppLogger.debug("ReminderManager.isSmartReminderConfigured()", " details[" + size + "] : " + str[size]);

            }
            int type = 0;

            if (str[0] != null) {
                type = Integer.parseInt(str[0]);
            }
            if (type == 3) {

                if (str[1].equals(diabetesType)) return true;

            }
        }
        return false;
    }

    /**
     * True when pref_reminders holds any entry, location records included.
     */
    public boolean isTimeReminderConfigured() {
        AppLogger.debug("ReminderManager.isTimeReminderConfigured()", " ");
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = userPref.getAll();
        if (prefsMap.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * The key set is read once before the loop. deleteReminder returns early for a key whose entry
     * an earlier pass has already removed.
     */
    public void deleteAllImbReminders() {
        Map<String, ?> imbPrefs = appContext.getSharedPreferences("pref_imb_reminders", Context.MODE_PRIVATE).getAll();
        for (Object candy : imbPrefs.keySet()) {
            String key = (String) candy;
            deleteReminder(key);
        }
    }

    /**
     * Removes each stored request code but leaves the alarms themselves in AlarmManager.
     */
    public void cancelAllImbAlarms() {
        Map<String, ?> imbPrefs = appContext.getSharedPreferences("pref_imb_reminders", Context.MODE_PRIVATE).getAll();
        for (Object candy : imbPrefs.keySet()) {
            String key = (String) candy;
            cancelImbReminder(key);
        }
    }

    /**
     * Runs the logout teardown. Smart alarms are cancelled from a snapshot, then their records are
     * removed. Time reminders are then cancelled through checkAndDeleteRemindersOnLogout,
     * pref_reminders is emptied, and any request codes still stored are processed. The return
     * value reads false unless entries were added after the snapshot was taken.
     */
    public boolean removeAllReminders() {
        AppLogger.debug("ReminderManager.removeAllReminder()", " ");

        SharedPreferences userPref = appContext.getSharedPreferences("pref_smart_reminders", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPref.edit();
        Map<String, ?> prefsMap = userPref.getAll();
        cancelSmartRemindersOnLogout(prefsMap);
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {

            prefsEditor.remove(entry.getKey());
        }
        prefsEditor.commit();

        userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        prefsEditor = userPref.edit();
        prefsMap = userPref.getAll();
        AppLogger.verbose("ReminderManager.removeAllReminder()", " B4 deleteion Is there any time reminder set if true no, yes otherwise : " + isTimeReminderConfigured());
        AppLogger.verbose("LOGOUT-REMINDER", "B4 deletion isTimeReminderConfigured() : " + isTimeReminderConfigured());
        // Passing true deletes each time reminder's alarm while its stored request code still
        // exists.
        checkAndDeleteRemindersOnLogout(prefsMap, true);
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {

            prefsEditor.remove(entry.getKey());
        }
        prefsEditor.commit();
        AppLogger.debug("ReminderManager.removeAllReminder()", " A5ter Is there any time reminder set if true no, yes otherwise : " + isTimeReminderConfigured());
        AppLogger.debug("LOGOUT-REMINDER", "A5ter isTimeReminderConfigured() : " + isTimeReminderConfigured());
        deleteAllImbReminders();
        return isTimeReminderConfigured();
    }

    /**
     * Removes the first stored request-code key that starts with id. The alarm is not cancelled
     * here.
     */
    public void cancelImbReminder(String id) {
        String key = findStoredKey(id);
        removeImbPreference(key);
    }

    public void setContext(Context activityContext) {
        this.activityContext = activityContext;
    }

    /**
     * Schedules one exact wake-up broadcast to OnAlarmReceiver carrying the id, message, source
     * and IMB flag. With startingImb set, an id that already has a stored code is skipped, so a
     * restart does not schedule it twice. Otherwise a fresh request code is stored under the id,
     * replacing any earlier one.
     */
    public void setOneShotReminder(String reminderID, Calendar ringTime, String message, boolean
            isSetFromEditView, boolean startingImb) {
        String key = findStoredKey(reminderID);
        if (startingImb && !"<<NOTFOUND>>".equals(key)) {
            return;
        }
        Intent receiverIntent = new Intent(appContext, OnAlarmReceiver.class);
        receiverIntent.putExtra("reminder_id", reminderID);
        receiverIntent.putExtra("reminder_message", message);
        receiverIntent.putExtra("reminder_source", isSetFromEditView);
        receiverIntent.putExtra("reminder_imb", startingImb);
        if (reminderID != null && reminderID.startsWith("IMB;")) {
            addImbTimeOfDay(reminderID, appContext, receiverIntent);
        }
        // The request code is stored so that deleteReminder can rebuild a matching PendingIntent
        // later.
        int requestCode = nextRequestCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestCode, receiverIntent,
                PendingIntent.FLAG_IMMUTABLE);
        saveImbRequestCode(reminderID, requestCode);
        try {
            // ringTime must not be null. A time already in the past makes AlarmManager fire at
            // once.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, ringTime.getTimeInMillis(), pendingIntent);
        } catch (SecurityException ex) {
            if (AppLogger.logsEnabled)
                ex.printStackTrace();
            // A refused exact alarm sets the flag and shows the security dialog. The request code
            // saved above stays stored.
            exactAlarmDenied = true;
            showSecurityDialog();
        }

        AppLogger.debug("ReminderManager.setOneShotReminder() reminder time at", "  " + ringTime.getTime().toString() + "isSetFromEditView : " + isSetFromEditView);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.setOneShotReminder() reminder time at " + ringTime.getTime().toString() + "isSetFromEditView : " + isSetFromEditView + "  ReminderID = " + reminderID);
    }

    /**
     * Stores a type-4 record under the id with the ring time formatted to seconds. It then
     * schedules the reminder as coming from the edit view, unless that time has already passed.
     * The record is saved in either case.
     */
    public void setSnoozeReminder(String id, long ringTime, String message) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ringTime);

        String details = "4" + "," + id + "," + message + "," + formatDateTime(calendar) + "," + String.valueOf(false);
        saveToPreference(id, details);
        boolean isSetFromEditView = true;

        if (!isExpired(calendar)) {
            setOneShotReminder(id, calendar, message, isSetFromEditView, false);
        }
    }

    /**
     * Schedules the next occurrence as one exact alarm, and the intent carries the interval and
     * the ring time in milliseconds. Weekly reminders are keyed id + ";" + ring time, with the
     * previous week's key dropped first. Any other interval reuses the plain id and overwrites its
     * earlier code.
     */
    public void setRecursiveReminder(String reminderID, Calendar time, long interval, String message) {
        Intent receiverIntent = new Intent(appContext, OnAlarmReceiver.class);
        receiverIntent.putExtra("reminder_id", reminderID);
        receiverIntent.putExtra("reminder_message", message);
        receiverIntent.putExtra("reminder_is_recursive", true);
        receiverIntent.putExtra("reminder_interval", interval);
        receiverIntent.putExtra("reminder_time", time.getTimeInMillis());
        if (reminderID != null && reminderID.startsWith("IMB;")) {
            addImbTimeOfDay(reminderID, appContext, receiverIntent);
        }

        int requestCode = nextRequestCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestCode, receiverIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // Only an interval of exactly one week gets a time-suffixed key.
        if (DateUtils.WEEK_IN_MILLIS == interval) {
            storeNextWeeklyOccurrence(time, reminderID, interval);
            reminderID += ";" + formatDateTime(time);
        }
        saveImbRequestCode(reminderID, requestCode);
        try {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        } catch (SecurityException ex) {
            if (AppLogger.logsEnabled)
                ex.printStackTrace();
            exactAlarmDenied = true;
            showSecurityDialog();
        }

        AppLogger.debug("ReminderManager.setRecursiveReminder() reminder time at", "  " + time.getTime().toString());
    }

    /**
     * Schedules a one-shot reminder a number of whole minutes from now. Ids ending in "snooze" are
     * also stored, so a restart replays them; other ids are only scheduled.
     */
    public void setReminderFromNow(String reminderId, int minutesFromNow, String message, boolean isSetFromEditView, boolean
            appStartImb) {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        int sec = calendar.get(Calendar.SECOND);
        int min = calendar.get(Calendar.MINUTE);
        int hr12 = calendar.get(Calendar.HOUR);
        int hr24 = calendar.get(Calendar.HOUR_OF_DAY);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        AppLogger.debug("ReminderManager.setReminderFromNow() Current ", " day : " + day + " month : " + month + " year : " + year);
        AppLogger.debug("ReminderManager.setReminderFromNow() Current time", " hr : " + hr24 + " minute : " + min);

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hr24);
        // Seconds are reset to zero and the minute field is lenient. At 10:58:40 plus 15, the
        // minute becomes 73 and resolves to 11:13:00, which is 14 min 20 s ahead, rolling into the
        // next hour or day as needed.
        calendar.set(Calendar.MINUTE, min + minutesFromNow);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);

        AppLogger.debug("ReminderManager.setReminderFromNow() reminder time at", "  " + calendar.getTime().toString());

        String date = sdf.format(calendar.getTime());

        if (reminderId.endsWith("snooze"))
            saveSnoozeToPreference(reminderId, date, message, isSetFromEditView, false);

        setOneShotReminder(reminderId, calendar, message, isSetFromEditView, appStartImb);
    }

    /**
     * Re-arms time reminders after start-up. Records of type 1 or 4 go to setDataForReminder, and
     * location records (type 2) and all others are skipped. Every value's first field must parse
     * as an integer.
     */
    public void setRemindersFromPreference() {

        AppLogger.debug("ReminderManager.setRemindersFromPreference()", " ");
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String str[] = value.split(",");
            int length = str.length;

            AppLogger.debug("ReminderManager.setRemindersFromPreference()", " key : " + key + " values : " + value + " length : " + str.length);

            for (int size = 0; size < length; size++) {
                AppLogger.debug("ReminderManager.setRemindersFromPreference()", " details[" + size + "] : " + str[size]);
            }
            int type = 0;
            if (str[0] != null) {
                type = Integer.parseInt(str[0]);
            }

            if (type == 1 || type == 4) {
                setDataForReminder(str, type);
            }
        }
    }

    /**
     * Needs at least five fields and always returns true. Snooze records go straight to
     * setOneShotReminder at their stored time with no expiry check. Other records go back through
     * addReminder with isSetFromEditView true, which schedules them without writing the record
     * again.
     */
    private boolean setDataForReminder(String[] str, int type) {
        String identifier = str[1];
        String message = str[2];
        String date = str[3];
        String isRepeat = str[4];

        AppLogger.debug("ReminderManager.setRemindersFromPreference()", " reminder type : "
                + Integer.parseInt(str[0]) + " message : " + message + " date : "
                + date + " isrepeat : " + isRepeat + " id : " + identifier + " BOOLEAN CONVERSION  : " + Boolean.valueOf(isRepeat));
        if (DataManager.getInstance().getLogger() != null) {
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.setRemindersFromPreference() reminder type : "
                    + Integer.parseInt(str[0]) + " message : " + message + " date : "
                    + date + " isrepeat : " + isRepeat + " id : " + identifier + " BOOLEAN CONVERSION  : " + Boolean.valueOf(isRepeat));
        }

        if ((identifier).endsWith("snooze")) {
            // parseCalendar returns null for a date that does not parse, and setOneShotReminder
            // needs a non-null time.
            setOneShotReminder(identifier, parseCalendar(date), message, false, false);
        } else {
            addReminder(type, message, date, Boolean.valueOf(isRepeat), identifier, true);
        }
        return true;
    }

    /**
     * Unlike setOneShotReminder, the request code is stored under its own value in
     * pref_delete_smart_reminders, together with the diabetes type, rather than under the
     * identifier. cancelSmartReminder therefore walks all smart codes together.
     */
    public void setSmartOneShotReminder(String identifier, String message, int diabetesType,
                                        String dateTime, Calendar ringTime, String details) {

        Intent receiverIntent = new Intent(appContext, OnAlarmReceiver.class);
        receiverIntent.putExtra("reminder_id", identifier);
        receiverIntent.putExtra("reminder_message", message);
        receiverIntent.putExtra("diabetes_type", diabetesType);
        int requestCode = nextRequestCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestCode, receiverIntent,
                PendingIntent.FLAG_IMMUTABLE);

        pendingIntents.add(pendingIntent);
        saveSmartStoredToPreference("" + requestCode, diabetesType);

        try {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, ringTime.getTimeInMillis(), pendingIntent);
        } catch (SecurityException ex) {
            if (AppLogger.logsEnabled)
                ex.printStackTrace();
            exactAlarmDenied = true;
            showSecurityDialog();
        }

        AppLogger.debug("ReminderManager.setSmartOneShotReminder() reminder time at", "  " + ringTime.getTime().toString());
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.setSmartOneShotReminder() at " + ringTime.getTime().toString());
    }

    /**
     * Replays pref_smart_reminders. Each type-3 record, which needs six fields, goes to
     * addSmartReminder with isSetFromEditView false. That call writes the record again under the
     * same date key, and schedules it only if its time has not passed.
     */
    public void setSmartRemindersFromPreference() {

        AppLogger.debug("ReminderManager.setSmartRemindersFromPreference()", " ");
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.setSmartRemindersFromPreference()");
        SharedPreferences userPref = appContext.getSharedPreferences("pref_smart_reminders", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String str[] = value.split(",");
            int length = str.length;

            AppLogger.debug("ReminderManager.setSmartRemindersFromPreference()", " key : " + key + " values : " + value + " length : " + str.length);
            if (DataManager.getInstance().getLogger() != null)
                DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.setSmartRemindersFromPreference() key : " + key + " values : " + value + " length : " + str.length);

            for (int size = 0; size < length; size++) {
                AppLogger.debug("ReminderManager.setSmartRemindersFromPreference()", " details[" + size + "] : " + str[size]);
            }
            int type = 0;

            if (str[0] != null) {
                type = Integer.parseInt(str[0]);
            }
            if (type == 3) {

                String identifier = str[1];
                String message = str[2];
                String date = str[3];
                String isRepeat = str[4];
                String diabetesType = str[5];

                AppLogger.debug("ReminderManager.setRemindersFromPreference()", " reminder type : "
                        + Integer.parseInt(str[0]) + " message : " + message + " date : "
                        + date + " isrepeat : " + isRepeat + " id : " + identifier + " BOOLEAN CONVERSION  : " + Boolean.valueOf(isRepeat) + " Diabetes_type : " + Integer.valueOf(diabetesType));
                if (DataManager.getInstance().getLogger() != null)
                    DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.setSmartRemindersFromPreference() reminder type : "
                            + Integer.parseInt(str[0]) + " message : " + message + " date : "
                            + date + " isrepeat : " + isRepeat + " id : " + identifier + " BOOLEAN CONVERSION  : " + Boolean.valueOf(isRepeat) + " Diabetes_type : " + Integer.valueOf(diabetesType));

                addSmartReminder(type, message, date, false, identifier, false, Integer.valueOf(diabetesType));
            }
        }
    }

    /**
     * Only stores a ten-field type-2 record keyed by reminderID; nothing is scheduled here. The
     * last field is true unless entryOrExit is 1.
     */
    public void addLocationReminder(String message, String locationId, String locationLatitude, String locationLongitude, String
            locationRadius, String reminderID, int entryOrExit) {
        AppLogger.debug("ReminderManager.addLocationReminder()", " addLocationReminder message : " + message + " latitude : " + locationLatitude + " longitude : " + locationLongitude +
                " radius : " + locationRadius + " identifer : " + locationId + "reminderID" + reminderID + "enterOrexit" + entryOrExit + "isFirstfalse");
        String details = "2" + "," + message + "," + locationId + "," + locationLatitude + "," + locationLongitude + "," + locationRadius + "," + reminderID + "," + entryOrExit + "," + false + "," + !(entryOrExit == 1);
        saveLocationToPreference(reminderID, details);
    }

    /**
     * Shows a non-cancelable notice with a single button after an exact alarm is refused. It needs
     * an activity context, and it returns early while an earlier notice is still showing, so
     * repeated failures show one dialog.
     */
    public void showSecurityDialog() {
        if (snoozeDialog != null && snoozeDialog.isShowing()) return;
        if (activityContext == null) {
            return;
        }
        snoozeDialog = new Dialog(activityContext);
        snoozeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        snoozeDialog.setContentView(R.layout.dialog);
        snoozeDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        snoozeDialog.setCancelable(false);

        TextView header = (TextView) snoozeDialog.findViewById(R.id.txt_title);
        TextView message = (TextView) snoozeDialog.findViewById(R.id.txt_msg);

        message.setText(R.string.comm_androidsecuritytxt);
        header.setText(R.string.comm_androidsecuritytitle);


        header.setTypeface(Typeface.createFromAsset(activityContext.getAssets(), "fonts/Avenir-Medium.ttf"), Typeface.BOLD);
        message.setTypeface(Typeface.createFromAsset(activityContext.getAssets(), "fonts/Avenir-Medium.ttf"));
        Button btnYES = (Button) snoozeDialog.findViewById(R.id.btn_yes);
        btnYES.setText(activityContext.getResources().getString(R.string.comm_okbtn));
        btnYES.setTypeface(Typeface.createFromAsset(activityContext.getAssets(), "fonts/Avenir-Medium.ttf"));
        btnYES.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                snoozeDialog.dismiss();
            }

        });

        Button btnNO = (Button) snoozeDialog.findViewById(R.id.btn_no);
        // The shared dialog layout has two buttons, and this notice hides the second.
        btnNO.setVisibility(View.GONE);
        sizeDialogToWindow(snoozeDialog);
        snoozeDialog.show();
    }

    /**
     * Saves, then schedules, a time reminder. A date that fails to parse ends the call before
     * anything is saved. Type-1 reminders always recur, daily when isRepeat is set and weekly
     * otherwise, and a past time moves to its next occurrence, except IMB ids, which are dropped
     * once past. Other types fire once and are dropped if their time has passed.
     */
    public void addReminder(int type, String message, String
            date, boolean isRepeat, String identifier, boolean isSetFromEditView) {

        AppLogger.debug("ReminderManager.addReminder()", " reminderType : " + type + " message : " + message + " date : " + date
                + " repeat : " + isRepeat + " reminderID : " + identifier);
        // Only the first matching phrase is replaced. A message containing both phrases keeps the
        // long-acting text as it is.
        if (message.contains("Fast-acting Insulin")) {
            message = message.replace("Fast-acting Insulin", appContext.getResources().getString(R.string.comm_editviewfastactingtxt));
        } else if (message.contains("Long-acting Insulin")) {
            message = message.replace("Long-acting Insulin", appContext.getResources().getString(R.string.comm_editviewlongactingtxt));
        }
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.addReminder() reminderType : " + type + " message : " + message + " date : " + date
                    + " repeat : " + isRepeat + " reminderID : " + identifier);

        Calendar calendar = parseCalendar(date);

        if (calendar == null) return;

        String details = type + "," + identifier + "," + message + "," + date + "," + String.valueOf(isRepeat);

        boolean setImbReminder = identifier.startsWith("IMB;");
        // Replays from storage pass true, so the record is not written a second time.
        if (!isSetFromEditView) {
            if (setImbReminder || isRepeat || type != 1) {
                saveToPreference(identifier, details);
            } else {
                // One-time type-1 records get the formatted time in their key, as "A1_" +
                // date-time. Several one-time reminders with one id can therefore coexist, and
                // removeFromPreference clears them by prefix.
                String key = identifier + "_" + formatDateTime(calendar);
                saveToPreference(key, details);
            }
        }
        long interval = DateUtils.DAY_IN_MILLIS;

        if (type == 1) {

            // A non-repeating type-1 reminder still recurs, weekly.
            if (!isRepeat) interval = DateUtils.WEEK_IN_MILLIS;

            if (isExpired(calendar)) {
                if (setImbReminder)
                    return;

                calendar = nextOccurrence(calendar, interval);
                if (calendar == null) return;
                setRecursiveReminder(identifier, calendar, interval, message);
                return;
            } else if (!setImbReminder || isRepeat) {
                setRecursiveReminder(identifier, calendar, interval, message);
                return;
            }

        } else {
            if (isExpired(calendar))
                return;
            // Non-type-1 reminders always schedule with startingImb false, so the stored-code
            // check never skips them.
            setImbReminder = false;
        }
        setOneShotReminder(identifier, calendar, message, false, setImbReminder);
    }

    /**
     * appContext must be an Activity here, or the cast throws ClassCastException. The dialog
     * itself is built on activityContext.
     */
    public void showSnoozeConfirmPopup(int diabetesType, String message, String reminderId, boolean
            isSetFromEditView) {
        AppLogger.debug("ReminderManager.showSnoozeConfirmPopup()", "SNOOZE CONFIRM ALERT SHOWN " + " isSetFromEditView" + " : " + isSetFromEditView);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.showSnoozeConfirmPopup() " + " isSetFromEditView" + " : " + isSetFromEditView);
        ((Activity) appContext).runOnUiThread(new SnoozeConfirmDialog(this, message, isSetFromEditView, reminderId, diabetesType));
    }

    /**
     * Saves and schedules a smart reminder only when its time is now or later, to the second, and
     * returns whether it did. A date that fails to parse, or a failed clock read, returns false
     * without saving anything.
     */
    public boolean addSmartReminder(int type, String message, String
            date, boolean isRepeat, String identifier, boolean isSetFromEditView, int diabetesType) {

        AppLogger.debug("ReminderManager.addReminder()", " reminderType : " + type + " message : " + message + " date : " + date
                + " repeat : " + isRepeat + " notificationidentifier : " + identifier);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.addReminder() reminderType : " + type + " message : " + message + " date : " + date
                    + " repeat : " + isRepeat + " notificationidentifier : " + identifier);

        String details = type + "," + identifier + "," + message + "," + date + "," + String.valueOf(isRepeat) + "," + diabetesType;

        Calendar calendar = parseCalendar(date);

        if (calendar == null) return false;

        Calendar currentTime = getCurrentTime();

        if (currentTime == null) return false;

        boolean isReminderSet = false;

        long scheduledTime = calendar.getTimeInMillis();
        long now = currentTime.getTimeInMillis();

        if (scheduledTime > now || scheduledTime == now) {
            isReminderSet = true;
        }

        if (isReminderSet) {
            if (!isSetFromEditView) {
                // The date goes in the key position of saveSmartReminderToPreference, so the
                // record is stored under its date string.
                saveSmartReminderToPreference(type, message, date, isRepeat, identifier, isSetFromEditView, diabetesType, details);
            }
            setSmartOneShotReminder(identifier, message, diabetesType, date, calendar, details);
        }
        return isReminderSet;
    }

    /**
     * As with the confirm popup, appContext must be an Activity for this cast to work.
     */
    public void showSnoozePromptDialog(int diabetesType, String message, String reminderId, boolean
            isSetFromEditView) {
        AppLogger.debug("ReminderManager.showSnoozePromptDialog()", "SNOOZE PROMPT ALERT SHOWN" + " msg : " + message + " id : " + reminderId + " isSetFromEditView" + " : " + isSetFromEditView);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.showSnoozePromptDialog() " + "reminderMessage : " + message + " id : " + reminderId + " isSetFromEditView" + " : " + isSetFromEditView);

        ((Activity) appContext).runOnUiThread(new SnoozePromptDialog(this, message, diabetesType, reminderId, isSetFromEditView));
    }

    /**
     * In the foreground it shows the prompt dialog. Otherwise it posts a high-importance
     * notification that opens MainActivity with action "Reminders" and the reminder id. Each
     * notification uses tag "reminder_message" and id 0, so a new one replaces the one before.
     */
    public void showSugarNotification(int diabetesType, String message, String
            reminderId) {

        AppLogger.debug("ReminderManager.addSugarLevelNotification() Show notification immediately", "");
        if (ActivityHelper.isAppInForeground()) {
            AppLogger.debug("ReminderManager.addSugarLevelNotification()", " App in foreground");
            if (DataManager.getInstance().getLogger() != null)
                DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 21, "ReminderManager.addSugarLevelNotification() " + "App is in foreground");

            showSnoozePromptDialog(diabetesType, message, reminderId, false);

        } else {
            String title = appContext.getString(R.string.comm_onyxbtn);
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setAction("Reminders");
            intent.putExtra("reminder_id", reminderId);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            android.graphics.Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.ic_launcher);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The reminders' channel, as the worker makes it: without one nothing shows on Android 8+.
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "Contour_Channel", "Contour", NotificationManager.IMPORTANCE_HIGH));
            Notification notification = new NotificationCompat.Builder(appContext.getApplicationContext(), "Contour_Channel")
                    .setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_status_bar).setLargeIcon(icon)
                    .setWhen(System.currentTimeMillis()).setSound(alarmSound).setAutoCancel(true).build();
            notificationManager.notify("reminder_message", 0, notification);
        }
    }

    /**
     * Walks the type-1 and type-4 records, reading pref_reminders when prefsMap is null. Each id
     * is passed to addCancelledId and, when bDeleteReminders is set, deleted. Because
     * addCancelledId starts a new list each time, getCancelledIds ends up holding only the last
     * id.
     */
    public void checkAndDeleteRemindersOnLogout(Map<String, ?> prefsMap, boolean bDeleteReminders) {
        if (prefsMap == null) {

            SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);
            Map<String, ?> savedPrefsMap = userPref.getAll();
            prefsMap = savedPrefsMap;
        }

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String str[] = value.split(",");
            int length = str.length;

            AppLogger.debug("ReminderManager.setRemindersFromPreference()", " key : " + key + " values : " + value + " length : " + str.length);

            for (int size = 0; size < length; size++) {
                AppLogger.debug("ReminderManager.setRemindersFromPreference()", " details[" + size + "] : " + str[size]);
            }
            int type = 0;

            if (str[0] != null) {
                type = Integer.parseInt(str[0]);
            }

            if (type == 1 || type == 4) {

                String identifier = str[1];
                String message = str[2];
                String date = str[3];
                String isRepeat = str[4];

                AppLogger.debug("ReminderManager.setRemindersFromPreference()", " reminder type : "
                        + Integer.parseInt(str[0]) + " message : " + message + " date : "
                        + date + " isrepeat : " + isRepeat + " id : " + identifier + " BOOLEAN CONVERSION  : " + Boolean.valueOf(isRepeat));
                AppLogger.debug("LOGOUT-REMINDER", "The reminder ids going to be removed >>>  " + identifier);
                if (DataManager.getInstance().getLogger() != null)
                    DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.checkAnddeleteReminderOnLogout() The reminder id to be cancelled :  " + identifier);
                addCancelledId(identifier);
                if (bDeleteReminders)
                    deleteReminder(identifier);
            }
        }
    }

    /**
     * Deletes only when the record under exactly this key has 4 as its first field.
     */
    public void deleteIfPreMeal(String reminderId) {
        boolean needed = isRecursiveReminder(reminderId);
        if (needed) {
            deleteReminder(reminderId);
        }
    }

    /**
     * Builds the localized reminder text from JSON with a primaryType. Type 1 joins each
     * remMediData entry as name, value and unit with the localized "and"; type 2 picks a text by
     * remLog, with unknown values using the photo text; type 3 is a fixed text; type 4 decodes
     * remOther. Unknown types and JSON errors return an empty string.
     */
    public String constructMessageForReminder(String edicationTypeJsonStr) {
        String strMessage = "";

        AppLogger.debug("ReminderManager", "constructMessageForReminder input jsonData : " + edicationTypeJsonStr);

        Resources appRes = appContext.getResources();

        try {
            JSONObject edicationTypejsonObject = new JSONObject(edicationTypeJsonStr);
            int primaryType = edicationTypejsonObject.getInt("primaryType");

            switch (primaryType) {
                case 1:
                    JSONObject medicationJsonObject = null;

                    // built separately so a parse error leaves the result empty
                    String medicationMessage = appRes.getString(R.string.comm_remindertaketxt) + " ";

                    String strMediUnit = null;

                    JSONArray remMediDataArray = edicationTypejsonObject.getJSONArray("remMediData");

                    for (int iMediCounter = 0; iMediCounter < remMediDataArray.length(); iMediCounter++) {
                        if (iMediCounter > 0) {
                            medicationMessage += " " + appRes.getString(R.string.comm_andtxt) + " ";
                        }
                        medicationJsonObject = remMediDataArray.getJSONObject(iMediCounter);

                        medicationMessage += MainActivity.decodeFromNonLossyAscii(medicationJsonObject.getString("Mediname"));
                        medicationMessage += " " + medicationJsonObject.getString("MediValue") + " ";

                        strMediUnit = medicationJsonObject.getString("MediUnit");
                        // Units equal to the first four ActivityCallbacks.mediUnits entries are
                        // replaced by localized words. Any other unit is appended as stored.
                        if (strMediUnit.equals(ActivityCallbacks.mediUnits[0])) {
                            medicationMessage += appRes.getString(R.string.comm_uunits);
                        } else if (strMediUnit.equals(ActivityCallbacks.mediUnits[1])) {
                            medicationMessage += appRes.getString(R.string.comm_injections);
                        } else if (strMediUnit.equals(ActivityCallbacks.mediUnits[2])) {
                            medicationMessage += appRes.getString(R.string.comm_pills);
                        } else if (strMediUnit.equals(ActivityCallbacks.mediUnits[3])) {
                            medicationMessage += appRes.getString(R.string.comm_mg);
                        } else {
                            medicationMessage += strMediUnit;
                        }
                    }
                    strMessage = medicationMessage;
                    break;

                case 2:
                    int remLog = edicationTypejsonObject.getInt("remLog");
                    switch (remLog) {
                        case 1:
                            strMessage = appRes.getString(R.string.editviewtakephotobtn);
                            break;
                        case 2:
                            strMessage = appRes.getString(R.string.comm_takenotetxt);
                            break;
                        case 3:
                            strMessage = appRes.getString(R.string.comm_takeactivitytxt);
                            break;
                        case 4:
                            strMessage = appRes.getString(R.string.comm_takefoodtxt);
                            break;
                        default:
                            strMessage = appRes.getString(R.string.editviewtakephotobtn);
                            break;
                    }

                    break;

                case 3:
                    strMessage = appRes.getString(R.string.comm_testnow);
                    break;

                case 4:
                    strMessage = MainActivity.decodeFromNonLossyAscii(edicationTypejsonObject.getString("remOther"));
                    break;
            }

        } catch (JSONException jx) {
            AppLogger.error("ReminderManager", "Encountered JSON Exception : " + jx);
            if (DataManager.getInstance().getLogger() != null)
                DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 21, "ReminderManager.constructMessageForReminder() " + "Encountered JSON Exception : " + jx);
            if (AppLogger.logsEnabled)
                jx.printStackTrace();
        }

        AppLogger.debug("ReminderManager", "constructMessageForReminder strMessage: " + strMessage);
        return strMessage;
    }

    /**
     * Finds request-code keys that start with the id. For each key found, it removes the id's
     * records, cancels the alarm rebuilt from the stored code, drops the key and searches again.
     * Every stored key starting with the id, such as each weekly "id;time" key, is cancelled, one
     * per pass.
     */
    public void deleteReminder(String reminderID) {

        String imbKey = findStoredKey(reminderID);
        // Ids of two characters or fewer get past this check even with no stored key.
        // Two-character ids then go to cancelIfScheduled whether or not a key exists.
        if ("<<NOTFOUND>>".equals(imbKey) && reminderID.length() > 2) {
            return;
        }
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.deleteReminder() " + "reminderID " + reminderID);
        if (reminderID.length() == 2) {
            cancelIfScheduled(reminderID);
            return;
        }

        while (!"<<NOTFOUND>>".equals(imbKey)) {

            Integer intRequestCode = getStoredRequestCode(imbKey);

            AppLogger.debug("ReminderManager.deleteReminder()", " remiderID : " + reminderID);
            removeFromPreference(reminderID);
            Intent receiverIntent = new Intent(appContext, OnAlarmReceiver.class);

            receiverIntent.putExtra("reminder_id", reminderID);

            int requestCode = intRequestCode != null ? Integer.parseInt(intRequestCode.toString()) : 0;

            // Matching uses the receiver class and the stored request code. The id extra is not
            // compared.
            PendingIntent pender = PendingIntent.getBroadcast(appContext, requestCode, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pender);
            // Cancelling the PendingIntent as well removes it from the system, so a later lookup
            // with this code does not find it.
            pender.cancel();
            exactAlarmDenied = false;
            removeImbPreference(imbKey);
            imbKey = findStoredKey(reminderID);
        }
    }

    public void addCancelledId(String identifier) {
        cancelledIds = new ArrayList<>();
        cancelledIds.add(identifier);
    }

    /**
     * Returns "NO NOTIFICATION" when no pref_reminders key equals reminderID exactly. Otherwise it
     * returns the seconds from now until the stored time, floored at 0, or the raw date string if
     * that time fails to parse. Example: a reminder 90 s away gives "90", and one already past
     * gives "0".
     */
    public String getDateForReminder(String reminderID) {

        AppLogger.debug("ReminderManager.getDateForReminder()", " ");
        printPreferences();

        String retDate = "NO NOTIFICATION";
        SharedPreferences userPref = appContext.getSharedPreferences("pref_reminders", Context.MODE_PRIVATE);

        Map<String, ?> prefsMap = userPref.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();

            String value = entry.getValue().toString();
            String str[] = value.split(",");

            if (reminderID.equals(key)) {
                retDate = str[3];

                Calendar currentTime = getCurrentTime();
                Calendar cal = parseCalendar(retDate);
                if ((cal != null) && (currentTime != null)) {
                    long resultLong = (cal.getTimeInMillis()) - (currentTime.getTimeInMillis());
                    if (resultLong < 0) resultLong = 0;
                    retDate = String.valueOf(resultLong / 1000);
                }
            }

            AppLogger.debug("ReminderManager.getDateForReminder()", " key : " + key + " values : " + value);
        }

        AppLogger.debug("ReminderManager.getDateForReminder()", " date : " + retDate);
        if (DataManager.getInstance().getLogger() != null)
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 21, "ReminderManager.getDateForReminder() " + "date : " + " " + retDate);
        return retDate;
    }

}
