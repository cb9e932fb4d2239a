/*
 * Checks PopUpDialog and PermissionHelper's denied-permission dialog inside a launched
 * MainActivity. Popup definitions are stored as JSON app settings through the core's NativeBridge
 * logger and looked up by key. The tests then check the dialog's title, message, numbered buttons
 * and layout rules, along with the settings written and activities started when the box is ticked
 * or a button is pressed. For the permission dialogs, the continue button is pressed and the
 * started intent is compared with the expected settings page.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.model.NativeBridge;
import app.util.PermissionHelper;
import ui.dialog.PopUpDialog;

@RunWith(RobolectricTestRunner.class)
public class PopUpDialogTest {

    /**
     * The message contains bold markup. The second button carries a setting to store when pressed
     * and a navigation action that opens a web page, while the first has only text and a colour.
     */
    private static final String POPUP = "{\"InformationId\":\"42\",\"InformationHeader\":\"New report\","
            + "\"InformationMessage\":\"Your <b>weekly</b> report is ready.\",\"InformationDontShowMessage\":\"Don't show again\","
            + "\"InformationDontShowMessage_Key\":\"ReportInfoHidden\",\"InformationButtonLayout\":\"AllHarizontalLastVertical\","
            + "\"InformationAction\":[{\"ButtonText\":\"Later\",\"ButtonTextColour\":\"Black\"},"
            + "{\"ButtonText\":\"Open\",\"ButtonTextColour\":\"Blue\",\"ButtonStatusToDB_Key\":\"ReportOpened\",\"ButtonStatusToDB_Value\":\"1\","
            + "\"ButtonAction\":{\"ActionType\":\"AppFeatureNavigation\",\"Parameters\":[\"html\",\"http://localhost:8080/report.html\"]}}]}";

    @Test
    public void popupFromCoreJsonShowsItsPartsKeepsTheTickAndRunsItsButton() {
        MainActivity main = AppStartTest.launch();
        // Drains the activity started at launch, so the later getNextStartedActivity returns the
        // one the button opens.
        shadowOf(main).getNextStartedActivity();
        NativeBridge core = DataManager.getInstance().getLogger();
        core.setAppSetting("ReportInfo", POPUP);

        new PopUpDialog(main, "ReportInfo").show(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New report", ((TextView) dialog.findViewById(R.id.txt_title_layoutHead)).getText().toString());
        // The markup is gone from the shown text, and whitespace around it is trimmed before
        // comparing.
        assertEquals("Your weekly report is ready.", ((TextView) dialog.findViewById(R.id.txt_msg_layoutBody)).getText().toString().trim());
        RelativeLayout buttons = dialog.findViewById(R.id.layoutBottom);
        // Buttons get view ids 1, 2 and so on, in the order of InformationAction.
        assertEquals("Later", ((Button) buttons.findViewById(1)).getText().toString());
        assertEquals("Open", ((Button) buttons.findViewById(2)).getText().toString());

        ((CheckBox) dialog.findViewById(R.id.txt_msg_dontshowagain)).setChecked(true);
        // Ticking alone writes "1" under the InformationDontShowMessage_Key value, before any
        // button is pressed.
        assertEquals("1", core.GetAppSetting("ReportInfoHidden"));

        buttons.findViewById(2).performClick();
        // Pressing the button closes the dialog, stores ButtonStatusToDB_Value under its key,
        // records the popup id as Viewed and opens the page.
        assertFalse(dialog.isShowing());
        assertEquals("1", core.GetAppSetting("ReportOpened"));
        assertEquals("Viewed", core.GetAppSetting("InformationId_42"));
        Intent page = shadowOf(main).getNextStartedActivity();
        // The html parameter routes to InternalWebActivity, and the second parameter is passed as
        // the URL extra.
        assertEquals(InternalWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8080/report.html", page.getStringExtra("URL"));
    }

    /** Four buttons in "AllHarizontalLastVertical": 1 and 2 share the first row, 3 and 4 sit full width each below a divider. */
    @Test
    public void fourButtonPopupPutsTheLastTwoBelowDividers() {
        MainActivity main = AppStartTest.launch();
        DataManager.getInstance().getLogger().setAppSetting("FourButtons", "{\"InformationId\":\"43\","
                + "\"InformationMessage\":\"Pick one\",\"InformationButtonLayout\":\"AllHarizontalLastVertical\","
                + "\"InformationAction\":[{\"ButtonText\":\"One\"},{\"ButtonText\":\"Two\"},"
                + "{\"ButtonText\":\"Three\"},{\"ButtonText\":\"Four\"}]}");

        new PopUpDialog(main, "FourButtons").show(true);
        RelativeLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.layoutBottom);
        String[] texts = {"One", "Two", "Three", "Four"};
        for (int id = 1; id <= 4; id++) {
            assertEquals(texts[id - 1], ((Button) buttons.findViewById(id)).getText().toString());
        }
        // Buttons 3 and 4 are each anchored below a different view id, so they stack instead of
        // sharing a row.
        assertEquals(102, below(buttons.findViewById(3)));
        assertEquals(103, below(buttons.findViewById(4)));
    }

    private static int below(View view) {
        // Returns the anchor id of the BELOW rule, or 0 when that rule is not set.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(RelativeLayout.BELOW);
    }

    @Test
    public void alertWithoutInformationIdIsNotShown() {
        MainActivity main = AppStartTest.launch();
        DataManager.getInstance().getLogger().setAppSetting("NoId", "{\"InformationMessage\":\"Hello\",\"InformationAction\":[]}");
        // Counts the dialogs shown so far, because earlier ones stay in the list.
        int before = ShadowDialog.getShownDialogs().size();
        new PopUpDialog(main, "NoId").show(true);
        // With true, a definition without InformationId shows nothing; with false, the same
        // definition is shown anyway.
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        new PopUpDialog(main, "NoId").show(false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deniedPermissionDialogsOpenAndroidsSettingsPages() {
        MainActivity main = AppStartTest.launch();
        // Cleared so the first started activity read below is the one the dialog's button starts.
        shadowOf(main).clearNextStartedActivities();
        // a refused camera: the app's page in Android's settings
        PermissionHelper.getInstance(main).showPermissionDeniedDialog(main, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButtonPermission).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        // The package URI points the settings screen at this app.
        assertEquals("package:com.soltetix.contour", page.getDataString());

        // location granted but its service off: Android's location settings
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, location reads as disabled even though its permissions are
        // granted.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PermissionHelper.getInstance(main).showPermissionDeniedDialog(main, 12);
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButtonPermission).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
