/*
 * Checks that tapping Not now on the sync-error dialog reaches App Center as an event log with the
 * expected name and typed property, and that the dialog's listener gets the request code and extra
 * that were passed to show. Network requests are turned off. A listener is attached by reflection
 * to App Center's private channel, so each EventLog is copied into a blocking queue as the channel
 * prepares it. The listener must be in place before the main screen launches. The dialog is then
 * shown and clicked, and the queue is drained past the intro-tour events that the launch itself
 * records.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.ingestion.models.EventLog;
import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.channel.Channel;
import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.ingestion.models.properties.StringTypedProperty;
import com.microsoft.appcenter.ingestion.models.properties.TypedProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsProxy;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void dialogButtonEventReachesAppCenterTrackEventWithNameAndProperties() throws Exception {
        // No request leaves the machine: App Center keeps its logs in its local store.
        AppCenter.setNetworkRequestsAllowed(false);
        AnalyticsProxy.initialize(RuntimeEnvironment.getApplication(), "00000000-0000-0000-0000-000000000001");
        // Blocking on this future makes sure App Center has finished starting, so its channel
        // exists before the reflection below reads the mChannel field.
        AppCenter.isEnabled().get();
        Field field = AppCenter.class.getDeclaredField("mChannel");
        field.setAccessible(true);
        // onPreparingLog runs on App Center's own thread, so a thread-safe queue is needed, and
        // its timed poll lets the test wait for the event to arrive.
        LinkedBlockingQueue<EventLog> events = new LinkedBlockingQueue<>();
        ((Channel) field.get(AppCenter.getInstance())).addListener(new AbstractChannelListener() {
            @Override
            public void onPreparingLog(Log log, String groupName) {
                if (log instanceof EventLog) {
                    events.add((EventLog) log);
                }
            }
        });

        MainActivity main = AppStartTest.launch();
        // A one-element array lets the anonymous listener store a value that the test can read
        // afterwards.
        String[] result = new String[1];
        SyncErrorDialog dialog = new SyncErrorDialog(main);
        dialog.setListener(new SyncErrorDialog.SyncErrorListener() {
            public void onSignInAgain(int requestCode, String extra) { result[0] = "signIn"; }
            public void onDisconnect(int requestCode, String extra) { result[0] = "disconnect"; }
            public void onNotNow(int requestCode, String extra) { result[0] = "notNow " + requestCode + " " + extra; }
        });
        // With the fourth argument false, the Disconnect button is expected to be hidden, as the
        // next assertion checks. Request code 7 and extra "partner" come back through onNotNow.
        dialog.show(7, "Sync", "<b>Sign-in expired</b>", false, "partner");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, shown.findViewById(R.id.disconnect).getVisibility());
        shown.findViewById(R.id.notNow).performClick();

        // the intro tour's start on the readings screen comes first
        EventLog event = events.poll(20, TimeUnit.SECONDS);
        // Each poll waits up to 20 seconds. A null ends the loop, and assertNotNull then fails
        // with its message.
        while (event != null && event.getName().startsWith("IntroTour")) {
            event = events.poll(20, TimeUnit.SECONDS);
        }
        assertNotNull("no event reached App Center", event);
        assertEquals("AppConn", event.getName());
        TypedProperty property = event.getTypedProperties().get(0);
        assertEquals("SyncError > NotNow", property.getName());
        assertEquals("App", ((StringTypedProperty) property).getValue());
        assertEquals("notNow 7 partner", result[0]);
        assertFalse(shown.isShowing());
    }
}
