/*
 * Sets up the main screen and hosts the core's callbacks. onCreate localizes, starts DataManager
 * and the middleware and builds the side menu. It then registers partner handlers, starts the
 * meter plug-in with its Bluetooth receiver and permissions, shows the EULA if needed and handles
 * the launch intent. Last it wires the day chart, the readings view and the intro tour. Lifecycle
 * methods keep inBackground and the Bluetooth background flag current and undo registrations on
 * destroy. NativeBridge methods pass to the middleware, meter calls to AndroidBLEManager or
 * MeterCore and partner calls to PartnerLink and the partner proxy; results for the meal-plan web
 * page are routed to it.
 */
package com.soltetix.contour;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.soltetix.contour.reportview.FileViewActivity;

import java.io.File;
import java.util.Arrays;

import app.chart.options.IntroTourController;
import app.model.NativeBridge;
import app.model.SnoozeDialogCallback;
import app.reminder.ReminderManager;
import app.pairing.MainActivityLogger;
import app.pairing.PartnerContextForwarder;
import app.pairing.PartnerDataEncryptor;
import app.pairing.PartnerHealthDataProviderProxy;
import app.ui.SubmenuContainer;
import app.ui.WhiskPageFragment;
import app.util.AboutDialog;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.DayChartHost;
import app.util.ReadingPortView;
import app.util.LocaleContextWrapper;
import app.util.MenuListAdapter;
import app.util.PermissionHelper;
import middleware.MeterCore;
import middleware.Middleware;
import middleware.PartnerLink;

/**
 * The launcher: starts the app's parts and shows the readings screen. It is the app's NativeBridge:
 * the core's calls go on to the middleware.
 */
public class MainActivity extends AppCompatActivity implements NativeBridge, SnoozeDialogCallback {

    /**
     * Set in onCreate; null before the first activity is created.
     */
    public static Context appContext;
    private Middleware middleware;
    private boolean manualReadingOpen;
    private PartnerHealthDataProviderProxy partnerProxy;
    private MainActivityLogger partnerLogger;

    /** True between onStop and onStart. */
    public boolean inBackground;
    /** Code of the HTML view shown last (ShowHTMLView). */
    public int currentScreenId;
    /** Kept by EulaHelper when the user accepts. */
    public boolean isEulaAccepted;

    /** Request code of the Bluetooth and location permissions (PermissionHelper's Bluetooth dialog type). */
    private static final int REQUEST_BLE_PERMISSIONS = 1708;
    private BleEventReceiver bleEvents;
    /** The readings screen's day chart and intro tour. */
    private DayChartHost dayChart;
    private IntroTourController introTour;
    /** The meal-plan page's frame over the readings screen while the page shows (ShowWhiskView). */
    private SubmenuContainer submenu;

    @Override
    protected void attachBaseContext(Context base) {
        // Only the language part reaches the wrapper, so "de_DE" gives "de". This runs in
        // attachBaseContext, so resources loaded later use that locale.
        super.attachBaseContext(LocaleContextWrapper.createLocalizedContext(base, AppUtils.getLanguageCode(base).split("_")[0]));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        DataManager.getInstance().init(this);
        // As logger, this activity gets openSlidingMenu from the readings screen's menu button.
        DataManager.getInstance().setLogger(this);
        middleware = Middleware.get(this);
        // Started before anything that forwards to it; the NativeBridge methods below use this
        // field.
        middleware.start();
        // A missing flag counts as not accepted, so the EULA screen opens.
        isEulaAccepted = getSharedPreferences("Onyx_Pref", MODE_PRIVATE).getBoolean("eulaPPAccepted", false);
        // Inflating the layout runs ReadingPortView.onFinishInflate, so the list exists before
        // setChart; setUpMenu needs the menu list from this layout.
        setContentView(R.layout.activity_main);
        setUpMenu();
        partnerLogger = new MainActivityLogger(this);
        PartnerHealthDataProviderProxy.registerLogSink(partnerLogger);
        PartnerHealthDataProviderProxy.registerEncryptor(new PartnerDataEncryptor());
        // The static registrations come before the proxy instance is built.
        PartnerHealthDataProviderProxy.registerPartnerCallback(new PartnerContextForwarder(this));
        partnerProxy = new PartnerHealthDataProviderProxy(this);
        startMeterPlugin();
        if (!isEulaAccepted) {
            startActivity(new Intent(this, EulaPPActivity.class).putExtra("eulaPPcode", 0));
        }
        // Only the launch intent is handled here; later ones arrive through onNewIntent.
        handleNotificationIntent(getIntent());
        dayChart = new DayChartHost(this);
        // attach commits the chart fragment at once, so the wheel and overlays exist before the
        // readings view is linked to the chart.
        dayChart.attach(R.id.chart_container);
        ReadingPortView readings = findViewById(R.id.reading_port);
        readings.setChart(dayChart);
        // The tour layout is added as children of the readings view, where the controller works on
        // it.
        getLayoutInflater().inflate(R.layout.intro_tour, readings);
        introTour = new IntroTourController(this, readings);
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
        // Cleared here and set in onPause, so the plug-in knows whether the screen is in front.
        AndroidBLEManager.updateAppBackgroundFlag(false);
        // the intro tour's next step: on first start, or back from pairing a meter
        introTour.start();
    }

    /**
     * A tapped notification: a reminder ("Reminders", WakeReminderIntentService) shows its prompt as
     * the in-app path does; a push message (FirebaseService) opens its details.
     */
    private void handleNotificationIntent(Intent intent) {
        if ("Reminders".equals(intent.getAction())) {
            String message = intent.getStringExtra("reminder_message");
            // A reminder flagged reminder_imb, or one without a message, shows no prompt here;
            // diabetes type 0 is passed.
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

    /** Starts the meter plug-in, hands it the Bluetooth broadcasts and asks for its permissions. */
    private void startMeterPlugin() {
        new AndroidBLEManager().intializePlugin(this);
        bleEvents = new BleEventReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered as not exported; system Bluetooth broadcasts
            // still reach it.
            registerReceiver(bleEvents, BleEventReceiver.filter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleEvents, BleEventReceiver.filter());
        }
        // API 31 and up adds the runtime Bluetooth scan and connect permissions to the location
        // ones.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        PermissionHelper helper = PermissionHelper.getInstance(this);
        // Asked only when something is missing; the answer comes back to
        // onRequestPermissionsResult under REQUEST_BLE_PERMISSIONS.
        if (!helper.hasBluetoothPermissions() || !helper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            helper.requestPermissions(this, REQUEST_BLE_PERMISSIONS, permissions);
        }
    }

    @Override
    protected void onPause() {
        AndroidBLEManager.updateAppBackgroundFlag(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PartnerHealthDataProviderProxy.unregisterLogSink(partnerLogger);
        // Undoes the registration made in startMeterPlugin.
        unregisterReceiver(bleEvents);
        AndroidBLEManager.app_OnDestroy();
        super.onDestroy();
    }

    /** The core's health-partner requests: type 2 connects, 3 and 4 read, 5 writes. */
    public void sendPartnerRequest(int requestId, int requestType, String partnerName, String data) {
        partnerProxy.sendPartnerRequest(requestId, requestType, partnerName, data);
    }

    public static void callCompletionHandlerForPartnerConnectionRequest(int requestId, int requestType, String json) {
        PartnerLink.onPartnerResult(requestId, requestType, json);
    }

    public void updateResponseFromPartner(int operationId, int subOperationId, String response) {
        PartnerLink.onPartnerResponse(operationId, subOperationId, response);
    }

    public int UpdateAppMointoringStatus(int status) {
        return PartnerLink.updateAppMonitoringStatus(status);
    }

    /** The partner module's log: levels 1 and 2 are errors, 3 warnings, 4 info, others debug. */
    public void onyxLogMessage(int level, String tag, int categoryId, String message) {
        // Every level up to 2 logs as an error, so 0 logs as error too, and 7 logs as debug.
        if (level <= 2) AppLogger.error(tag, message);
        else if (level == 3) AppLogger.warn(tag, message);
        else if (level == 4) AppLogger.info(tag, message);
        else AppLogger.debug(tag, message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    /** The meal planner page's camera (1000) and gallery (1001) results go back to its file chooser. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WhiskPageFragment page = whiskPage();
        // Handles only camera and gallery results, and only while the meal-plan page is present.
        if (page == null || (requestCode != 1000 && requestCode != 1001)) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // Any result other than OK, a cancel included, closes the chooser empty.
            page.cancelFileChooser();
        } else if (requestCode == 1000) {
            WhiskPageFragment.deliverCapturedImage();
        } else {
            // One picked item: the result intent's data URI.
            WhiskPageFragment.deliverFileChooserResult(new Uri[]{data.getData()});
        }
    }

    /** The meal planner page's camera (1) and photo (2) permissions; a denial shows why and cancels the chooser. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handled apart from the page codes: with Bluetooth permissions granted the scan starts;
        // otherwise the denial dialog shows.
        if (requestCode == REQUEST_BLE_PERMISSIONS && PermissionHelper.getInstance(this).hasBluetoothPermissions()) {
            AndroidBLEManager.StartLeScanDelayed();
        } else if (requestCode == REQUEST_BLE_PERMISSIONS) {
            PermissionHelper.getInstance(this).showPermissionDeniedDialog(this, REQUEST_BLE_PERMISSIONS);
        }
        WhiskPageFragment page = whiskPage();
        if (page == null || (requestCode != 1 && requestCode != 2)) {
            return;
        }
        // An empty result, as when the request is cancelled, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                WhiskPageFragment.launchCamera(this);
            } else {
                page.showPhotoDialog();
            }
        } else {
            page.cancelFileChooser();
            PermissionHelper.getInstance(this).showPermissionDeniedDialog(this, requestCode);
        }
    }

    private WhiskPageFragment whiskPage() {
        // Looks in the framework fragment manager, where ShowWhiskView adds the page, not in the
        // support manager that holds the day chart; the first match is returned.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof WhiskPageFragment) {
                return (WhiskPageFragment) fragment;
            }
        }
        return null;
    }

    /** Opens the page url in the in-app browser (an information popup's "html" action). */
    public void ShowHtmlScreen(String url, String param2, String param3) {
        // param2 and param3 are not used.
        startActivity(new Intent(this, InternalWebActivity.class).putExtra("URL", url));
    }

    /** Shows the page of an HTML view the core asks for and keeps its code as the current screen. */
    public void ShowHTMLView(int code, String url) {
        currentScreenId = code;
        ShowHtmlScreen(url, "", "");
    }

    /** An HTML view the core asks for a second later; ShowHtmlRunnable's rules decide whether it shows. */
    public void ShowDelayedHTMLView(int code, String[] values, String url) {
        // DelayedShow runs on the UI thread with the code, values and URL.
        runOnUiThread(new DelayedShow(this, code, values, url));
    }

    /** The core opens the meal-plan page over the readings screen with its home URL. */
    public void ShowWhiskView(String homeUrl) {
        // A new frame is made on each call and added to main_container; the page goes into its
        // submenu_frame.
        submenu = new SubmenuContainer(this);
        ((ViewGroup) findViewById(R.id.main_container)).addView(submenu);
        WhiskPageFragment page = new WhiskPageFragment();
        // commitNow adds the page at once, so it exists when its URL is set and its WebView reset.
        getFragmentManager().beginTransaction().add(R.id.submenu_frame, page).commitNow();
        page.setHomeUrl(homeUrl);
        page.resetWebView();
    }

    /** First count of the IMB info cache (AppUtils.saveImbInfoCache): above 0 while a pattern is unviewed. */
    public int isUnViewedIMBUserPatternPresentStatus() {
        String cache = getSharedPreferences("Onyx_Pref", MODE_PRIVATE).getString("imbInfoCache", "0");
        // Counts are separated by ';' and the first one is read: "3;..." gives 3, and the default
        // "0" gives 0.
        return Integer.parseInt(cache.split(";")[0]);
    }

    /** The day chart's size once it is laid out (ModalDayFragment). */
    public void UpdateChartHeightWidth(int width, int height) {
        // dayChart is set late in onCreate, so a size report that arrives earlier is dropped.
        if (dayChart != null) {
            dayChart.onChartSize(width, height);
        }
    }

    /** The screen is shown without the status bar (again after a dialog). */
    public void hideStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** The side menu: the logbook, my patterns (unviewed count), connected apps, the meter sync, about. */
    private void setUpMenu() {
        // Clicks compare resource ids, not positions, so this array's order alone decides the menu
        // order.
        final int[] titles = {R.string.lists_menu_logbook, R.string.comm_mypatternstxt, R.string.comm_connectedappshdr,
                R.string.lists_menu_sync, R.string.about_msg};
        String[] names = new String[titles.length];
        Integer[] icons = new Integer[titles.length];
        for (int i = 0; i < titles.length; i++) {
            names[i] = getString(titles[i]);
            icons[i] = R.drawable.lists_menu_icon;
        }
        ListView menu = findViewById(R.id.menu_list);
        // The unviewed pattern count goes to the adapter once, when the menu is built.
        menu.setAdapter(new MenuListAdapter(this, Arrays.asList(names), Arrays.asList(icons),
                isUnViewedIMBUserPatternPresentStatus(), false));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                if (titles[position] == R.string.comm_connectedappshdr) {
                    PartnerLink.connectHealthPartner(MainActivity.this);
                } else if (titles[position] == R.string.lists_menu_sync) {
                    startSync();
                } else if (titles[position] == R.string.about_msg) {
                    new AboutDialog(MainActivity.this).show();
                }
            }
        });
    }

    /** The folder the app's exports (CSV report, data export) are written to. */
    public static String getDownlaodDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir gives null when shared storage is not available; the app's internal
        // files folder is used then.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // Creates the folder when it is missing; an existing folder is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Writes the CSV report of the stored readings and shows it in FileViewActivity, which can share
     * it. feature names the screen asking ("Reports", "AppointmentDetails", "HealthcareTeam").
     */
    public void showCsvReport(String feature) {
        String fileName = DataManager.getInstance().createCsvReport();
        // Without a file name nothing opens.
        if (fileName == null) {
            return;
        }
        Intent intent = new Intent(this, FileViewActivity.class);
        // The file type is passed as its enum ordinal.
        intent.putExtra("filetype", FileViewActivity.FileType.CSV.ordinal());
        intent.putExtra("filename", fileName);
        intent.putExtra("currentfeature", feature);
        startActivity(intent);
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
            // Plain characters, and the backslash of an escape that did not parse, are copied as
            // they are.
            out.append(c);
        }
        return out.toString();
    }

    /** Whether a screen reader explores by touch (TalkBack is on). */
    public static boolean accessibilityEnable(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // All three must hold: a manager exists, accessibility is on and touch exploration is on.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** Set by the entry screen: true while a manual reading is being entered. */
    public void setManualReadingStatus(boolean open) {
        manualReadingOpen = open;
    }

    // NativeBridge: the core's part goes on to the middleware.

    @Override
    public void writeToFramework(String name, String value) {
        // Each NativeBridge method passes its arguments to the middleware unchanged and returns
        // its result.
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

    // Meter (Bluetooth area): hand-ons to its part.

    @Override
    public void sendPairingPermissionServiceStatus(int status) {
    }

    @Override
    public int showErrorHandlingMessage(int step, int errorCode, String meterId) {
        return 0;
    }

    /** "Sync meter": a new scan; the core connects the bonded meter it finds and syncs it. */
    @Override
    public void startSync() {
        AndroidBLEManager.StartLeScanDelayed();
    }

    @Override
    public int notifyBleBondingResult(String deviceId, int code, int result) {
        // The meter core's answer is returned unchanged.
        return MeterCore.get().notifyBleBondingResult(deviceId, code, result);
    }

    /** The tour's "pair now": the core pairs the found meter that isn't bonded, or else the next one found. */
    @Override
    public void openMeterSettingsPage() {
        MeterCore.get().pairUnbondedMeter();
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

    /** The intro tour's lock: Android's screen orientations (1 portrait while a step shows, 4 sensor after). */
    @Override
    public void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    /** 11 and 16, after a refused permission: the app's page in Android's settings. 15 is a page of the core. */
    @Override
    public void openAppSettingsScreen(int screenFlag, String data) {
        // Other flags, 15 included, and data are ignored here.
        if (screenFlag == 11 || screenFlag == 16) {
            // The package URI opens this app's details page.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
        }
    }

    /** The meal-plan page and its frame go; the readings screen shows again. */
    @Override
    public void exitWhiskView() {
        WhiskPageFragment page = whiskPage();
        if (page != null) {
            // Removed at once, so the page is gone before its frame is taken off.
            getFragmentManager().beginTransaction().remove(page).commitNow();
        }
        ((ViewGroup) findViewById(R.id.main_container)).removeView(submenu);
        submenu = null;
    }

    @Override
    public void openSlidingMenu() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
    }

    @Override
    public void getFileNameForPrivacyPolicyEULA(int fromIntelMode) {
        middleware.getFileNameForPrivacyPolicyEULA(fromIntelMode);
    }

    @Override
    public void setPrivacyPolicyEULAAcceptStatus(int privacyAccepted) {
    }

    @Override
    public void setInfoDialogShownStatus(boolean shown) {
    }

    /** Android's location settings (12: the location service is off). */
    @Override
    public void openLocationSettingsScreen(int i) {
        // The argument is not used; the location settings always open.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
