package com.soltetix.contour;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.Arrays;

import app.model.NativeBridge;
import app.util.MenuListAdapter;
import middleware.Middleware;

/**
 * The launcher: starts the app's parts and shows the readings screen. It is the app's NativeBridge:
 * the core's calls go on to the middleware.
 */
public class MainActivity extends AppCompatActivity implements NativeBridge {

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
        setUpMenu();
    }

    /** The side menu: the logbook, my patterns (unviewed count), connected apps, the meter sync. */
    private void setUpMenu() {
        final int[] titles = {R.string.lists_menu_logbook, R.string.comm_mypatternstxt, R.string.comm_connectedappshdr,
                R.string.lists_menu_sync};
        String[] names = new String[titles.length];
        Integer[] icons = new Integer[titles.length];
        for (int i = 0; i < titles.length; i++) {
            names[i] = getString(titles[i]);
            icons[i] = R.drawable.lists_menu_icon;
        }
        ListView menu = findViewById(R.id.menu_list);
        menu.setAdapter(new MenuListAdapter(this, Arrays.asList(names), Arrays.asList(icons), 0, false));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                if (titles[position] == R.string.lists_menu_sync) {
                    startSync();
                }
            }
        });
    }

    /** True while a screen reader explores the screen by touch. */
    public static boolean accessibilityEnable(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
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
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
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
