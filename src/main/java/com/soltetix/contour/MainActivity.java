package com.soltetix.contour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.model.NativeBridge;
import app.model.SnoozeDialogCallback;
import app.reminder.ReminderManager;
import middleware.Middleware;

/**
 * The launcher: starts the app's parts and shows the readings screen. It is the app's NativeBridge:
 * the core's calls go on to the middleware.
 */
public class MainActivity extends AppCompatActivity implements NativeBridge, SnoozeDialogCallback {

    public static Context appContext;
    private Middleware middleware;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        DataManager.getInstance().init(this);
        DataManager.getInstance().setLogger(this);
        middleware = Middleware.get(this);
        middleware.start();
        setContentView(R.layout.activity_main);
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In front, this screen hosts the reminders' in-app prompt and its dialogs.
        DataManager.getInstance().setSettingsListener(this);
        ReminderManager.getInstance(this).setContext(this);
    }

    /**
     * A tapped notification: a reminder ("Reminders", WakeReminderIntentService) shows its prompt as
     * the in-app path does; a push message (FirebaseService) opens its details.
     */
    private void handleNotificationIntent(Intent intent) {
        if ("Reminders".equals(intent.getAction())) {
            String message = intent.getStringExtra("reminder_message");
            if (message != null && !intent.getBooleanExtra("reminder_imb", false)) {
                showSnoozePromptDialog(0, message, intent.getStringExtra("reminder_id"),
                        intent.getBooleanExtra("reminder_source", false));
            }
        } else if (intent.hasExtra("NotificationTitle")) {
            // NotificationURL, templateID and DetailId go along with the title and message.
            startActivity(new Intent(this, NotificationDetailsActivity.class).putExtras(intent));
        }
    }

    @Override
    public void showSnoozePromptDialog(int diabetesType, String message, String reminderId, boolean isSetFromEditView) {
        ReminderManager.getInstance(this).showSnoozePromptDialog(diabetesType, message, reminderId, isSetFromEditView);
    }

    /** The folder the app's exports (CSV report, data export) are written to. */
    public static String getDownlaodDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Turns the middleware's \\uXXXX escapes back into the characters they stand for. */
    public static String decodeFromNonLossyAscii(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: keep the text as it is
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // NativeBridge: the core's part goes on to the middleware.

    @Override
    public void writeToFramework(String name, String value) {
        middleware.writeToFramework(name, value);
    }

    @Override
    public String GetAppSetting(String settingName) {
        return middleware.GetAppSetting(settingName);
    }

    @Override
    public void setAppSetting(String settingName, String settingValue) {
        middleware.setAppSetting(settingName, settingValue);
    }

    @Override
    public boolean getAppSetting(String settingName) {
        return middleware.getAppSetting(settingName);
    }

    @Override
    public void sendDeleteToMiddleware(int type, String datetime, int mode) {
        middleware.sendDeleteToMiddleware(type, datetime, mode);
    }

    @Override
    public void logMessage(int level, String text, int truncate, String tag) {
        middleware.logMessage(level, text, truncate, tag);
    }

    @Override
    public String GetCloudUserId() {
        return middleware.GetCloudUserId();
    }

    @Override
    public void addNewItemToDB(String name, String desc) {
        middleware.addNewItemToDB(name, desc);
    }

    @Override
    public boolean writeMealMark(int mealDateTime, int colorTagIndex, int mealTypeIndex) {
        return middleware.writeMealMark(mealDateTime, colorTagIndex, mealTypeIndex);
    }

    @Override
    public void getMasterLists() {
        middleware.getMasterLists();
    }

    @Override
    public String getTranslatedStringFromMW(String label) {
        return middleware.getTranslatedStringFromMW(label);
    }

    @Override
    public boolean isUserMajor() {
        return middleware.isUserMajor();
    }

    // Meter (Bluetooth area): hand-ons to its part, none yet.

    @Override
    public void sendPairingPermissionServiceStatus(int status) {
    }

    @Override
    public int showErrorHandlingMessage(int step, int errorCode, String meterId) {
        return 0;
    }

    @Override
    public void startSync() {
    }

    @Override
    public int notifyBleBondingResult(String deviceId, int code, int result) {
        return 0;
    }

    @Override
    public void openMeterSettingsPage() {
    }

    // Reminders (model area).

    @Override
    public void writeNotifyCriticalLowHighTimer(String timer) {
    }

    @Override
    public void deleteSmartReminderIfExhausted() {
    }

    @Override
    public String getIMBPatternDetectedData(String unitsPref) {
        return "";
    }

    // Screens (lists, web and edit areas).

    @Override
    public void setOrientation(int orientation) {
    }

    @Override
    public void openAppSettingsScreen(int screenFlag, String data) {
    }

    @Override
    public void exitWhiskView() {
    }

    @Override
    public void openSlidingMenu() {
    }

    @Override
    public void getFileNameForPrivacyPolicyEULA(int fromIntelMode) {
    }

    @Override
    public void setPrivacyPolicyEULAAcceptStatus(int privacyAccepted) {
    }

    @Override
    public void setInfoDialogShownStatus(boolean shown) {
    }

    @Override
    public void openLocationSettingsScreen(int i) {
    }
}
