/*
 * Covers the app's web screens: MainActivity opening pages in InternalWebActivity either at once
 * or after a delay, the page's JavaScript bridges, the offline retry dialog, and
 * NotificationDetailsActivity. setOnline sets the active network through the ConnectivityManager
 * shadow before a page opens, because what the activity loads depends on it.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Reports a Wi-Fi network that is always marked available; only the connected flag and the
     * detailed state follow online.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /** The page an information popup's "html" action names opens in InternalWebActivity. */
    private static InternalWebActivity openPage(String url) {
        MainActivity main = AppStartTest.launch();
        // ShowHtmlScreen starts InternalWebActivity instead of loading the page in place; the
        // started intent is then built into a real activity.
        main.ShowHtmlScreen(url, "", "");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalWebActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InternalWebActivity.class, next).setup().get();
    }

    @Test
    public void internalWebActivityLoadsItsUrlAndClosesFromThePage() throws Exception {
        setOnline(true);
        InternalWebActivity web = openPage("http://localhost:8080/help.html");
        WebView view = web.findViewById(R.id.webview);
        assertEquals("http://localhost:8080/help.html", shadowOf(view).getLastLoadedUrl());
        // AnalyticsBridge must be registered on the view, and the bridge named Android takes
        // commands from the page.
        assertNotNull(shadowOf(view).getJavascriptInterface("AnalyticsBridge"));

        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        // The bridge is only known here as an Object, so javascriptInjector is called by
        // reflection; setAccessible lets the call through even if the bridge's class is not
        // public.
        java.lang.reflect.Method inject = bridge.getClass().getMethod("javascriptInjector", String.class);
        inject.setAccessible(true);
        inject.invoke(bridge, "Close");
        // The Close command from the page finishes the activity.
        assertTrue(web.isFinishing());
    }

    /** The core's delayed HTML view shows a second later; in the background an unviewed pattern holds code 30 back. */
    @Test
    public void delayedHtmlViewShowsASecondLaterUnlessAnUnviewedPatternHoldsItBack() {
        Context app = RuntimeEnvironment.getApplication();
        // With the licence accepted, the launch intent opens the main screen directly.
        app.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit().putBoolean("eulaPPAccepted", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity main = controller.get();
        // Clearing drops the activities the launch itself started, so the checks below see only
        // the delayed view.
        shadowOf(main).clearNextStartedActivities();
        String url = "http://localhost:8080/pattern.html";
        main.ShowDelayedHTMLView(30, new String[]{"0", "0", "0", "0"}, url);
        // Nothing starts before the delay has passed.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("URL"));
        // The screen id passed in becomes currentScreenId once the page opens.
        assertEquals(30, main.currentScreenId);

        controller.pause().stop();
        // In the background, with the stored cache's first entry set to 1 while the call passes 0,
        // the same call opens nothing after the second has passed.
        AppUtils.saveImbInfoCache(new String[]{"1", "0", "0", "0"}, main);
        main.ShowDelayedHTMLView(30, new String[]{"0", "0", "0", "0"}, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offlinePageShowsRetryDialogAndRetryLoadsOnceOnline() {
        setOnline(false);
        InternalWebActivity web = openPage("http://localhost:8080/help.html");
        WebView view = web.findViewById(R.id.webview);
        // Offline, the view gets inline content holding the no-internet message instead of the
        // URL, and a dialog shows the same text.
        assertTrue(shadowOf(view).getLastLoadData().data.contains(web.getString(R.string.comm_unableconnectinternet)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(web.getString(R.string.comm_unableconnectinternet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        setOnline(true);
        // Retry pressed once the network is back loads the original URL; idling runs whatever the
        // click posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080/help.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void notificationDetailsShowsTheMessageExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationDetailsActivity.class)
                .putExtra("NotificationTitle", "Title").putExtra("NotificationMessage", "Time to test");
        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, intent).setup().get();
        assertEquals("Time to test", ((TextView) details.findViewById(R.id.text_notification_message)).getText().toString());
        // The static isVisible flag is true once the activity has been set up.
        assertTrue(NotificationDetailsActivity.isVisible);
    }
}
