/*
 * Tests the in-app web page that ShowWhiskView opens over the readings screen. It checks how load
 * errors are handled, when the loading spinner hides, and the file chooser's path through
 * MainActivity's permission requests, a dialog and an activity result back to the page's callback.
 * Each test takes the WebView and its clients from the shadow and calls the client methods
 * directly, as the WebView itself would.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.ui.SubmenuContainer;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WhiskPageTest {

    /** The core opens the meal-plan page over the readings screen; a load error leaves it. */
    @Test
    public void mealPlanPageOpensOverTheReadingsScreenAndALoadErrorLeavesIt() {
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/mealplan/contourauth/start");
        ViewGroup container = main.findViewById(R.id.main_container);
        // The page sits in a SubmenuContainer that is added as the container's top child.
        assertEquals(SubmenuContainer.class, container.getChildAt(container.getChildCount() - 1).getClass());
        WebView view = main.findViewById(R.id.whiskpage);
        assertEquals("http://localhost:8080/mealplan/contourauth/start", shadowOf(view).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; this older callback has no main-frame flag, and
        // the error closes the page and its container.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", shadowOf(view).getLastLoadedUrl());
        assertNull(main.findViewById(R.id.whiskpage));
        assertNull(AppStartTest.find(container, SubmenuContainer.class));
        // Once the page is closed, the readings view is again the container's top child.
        assertEquals(main.findViewById(R.id.reading_port), container.getChildAt(container.getChildCount() - 1));
    }

    /** A page reached through a link hides the spinner once it has loaded; a failed sub-resource leaves the page open. */
    @Test
    public void linkedPageHidesTheSpinnerAndASubResourceErrorKeepsThePage() {
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/mealplan/contourauth/start");
        WebView view = main.findViewById(R.id.whiskpage);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A link followed inside the page, followed by its finish, hides the loading spinner.
        client.shouldOverrideUrlLoading(view, "http://localhost:8080/mealplan/recipes");
        client.onPageFinished(view, "http://localhost:8080/mealplan/recipes");
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());

        // A failed sub-resource (isForMainFrame false) does not close the page, which stays
        // attached.
        client.onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost:8080/mealplan/ads.js"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertEquals(view, main.findViewById(R.id.whiskpage));
    }

    /** The page's file chooser asks for photo access, then picks from the gallery, through MainActivity. */
    @Test
    public void fileChooserGetsTheGalleryPickThroughMainActivity() {
        // Granted up front so the launch makes no request for them, leaving the chooser's request
        // as the last one recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/contourauth/login");
        WebView view = main.findViewById(R.id.whiskpage);
        assertEquals("http://localhost:8080/contourauth/login", shadowOf(view).getLastLoadedUrl());

        // One-element arrays let the lambdas record what they receive.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The chooser's permission request arrives with code 2.
        assertEquals(2, request.requestCode);

        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is reported by hand after granting, as the system would report an approval;
        // the dialog that follows offers the gallery.
        main.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDialog.getLatestDialog().findViewById(R.id.accessGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A successful pick with its data set hands the callback exactly that one URI.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void deniedCameraShowsTheSettingsDialogAndCancelsTheChooser() {
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/mealplan/contourauth/start");
        WebView view = main.findViewById(R.id.whiskpage);
        boolean[] cancelled = {false};
        // With image access already granted, only the camera permission remains to be decided.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> cancelled[0] = uris == null, null);
        // Code 1 with CAMERA denied makes MainActivity cancel the chooser by passing null to the
        // callback, and show a dialog titled with editviewcamraccsshdr.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(true, cancelled[0]);
        assertEquals(main.getString(R.string.editviewcamraccsshdr),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }
}
