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
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.ui.SubmenuContainer;

@RunWith(RobolectricTestRunner.class)
public class WhiskPageTest {

    /** The core opens the meal-plan page over the readings screen; a load error leaves it. */
    @Test
    public void mealPlanPageOpensOverTheReadingsScreenAndALoadErrorLeavesIt() {
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/mealplan/contourauth/start");
        ViewGroup container = main.findViewById(R.id.main_container);
        assertEquals(SubmenuContainer.class, container.getChildAt(container.getChildCount() - 1).getClass());
        WebView view = main.findViewById(R.id.whiskpage);
        assertEquals("http://localhost:8080/mealplan/contourauth/start", shadowOf(view).getLastLoadedUrl());

        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", shadowOf(view).getLastLoadedUrl());
        assertNull(main.findViewById(R.id.whiskpage));
        assertNull(AppStartTest.find(container, SubmenuContainer.class));
        assertEquals(main.findViewById(R.id.reading_port), container.getChildAt(container.getChildCount() - 1));
    }

    /** The page's file chooser asks for photo access, then picks from the gallery, through MainActivity. */
    @Test
    public void fileChooserGetsTheGalleryPickThroughMainActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/contourauth/login");
        WebView view = main.findViewById(R.id.whiskpage);
        assertEquals("http://localhost:8080/contourauth/login", shadowOf(view).getLastLoadedUrl());

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, request.requestCode);

        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDialog.getLatestDialog().findViewById(R.id.accessGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void deniedCameraShowsTheSettingsDialogAndCancelsTheChooser() {
        MainActivity main = AppStartTest.launch();
        main.ShowWhiskView("http://localhost:8080/mealplan/contourauth/start");
        WebView view = main.findViewById(R.id.whiskpage);
        boolean[] cancelled = {false};
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> cancelled[0] = uris == null, null);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(true, cancelled[0]);
        assertEquals(main.getString(R.string.editviewcamraccsshdr),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }
}
