/*
 * Shows a full-screen, non-cancellable information pop-up built from the data map that the
 * inherited buildInformationPopup returns for a generic name. The constructor locks the activity
 * to its current orientation. show releases that lock when it bails out, and a button click
 * releases it after dismissing the dialog. Buttons come from DialogButtonLayout. A click reports
 * analytics, writes settings through NativeBridge and starts a sync, then runs the button's JSON
 * action. That action can open another PopUpDialog, launch a URL, or open an HTML screen in
 * MainActivity. NativeBridge also tracks whether an info dialog is showing.
 */
package ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import java.util.HashMap;

import app.analytics.AnalyticsProxy;
import app.model.NativeBridge;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpDialog extends AppUtils
{

    /**
     * Both fields stay "" unless the data map supplies them. An empty id means no "Viewed" setting
     * is written on click.
     */
    private String informationId = "";
    private String buttonLayout = "";
    private String genericName;
    private Activity activity = null;
    private int orientation;
    private Dialog dialog = null;
    private NativeBridge settings;

    public PopUpDialog(Activity activity, String genericName)
    {
        this.activity = activity;
        this.genericName = genericName;
        settings = DataManager.getInstance().getLogger();
        int configOrientation = this.activity.getResources().getConfiguration().orientation;
        // Maps the configuration orientation to a fixed screen orientation; for example,
        // ORIENTATION_LANDSCAPE becomes SCREEN_ORIENTATION_LANDSCAPE, and anything other than
        // landscape or portrait becomes UNSPECIFIED. Requesting it keeps the activity from
        // rotating while the pop-up is up.
        orientation = configOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : configOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        this.activity.setRequestedOrientation(orientation);
    }

    /**
     * This method makes the popup dialog window fill the screen.
     *
     * @param dialog the dialog to be used
     */
    private void applyFullScreen(Dialog dialog)
    {
        // Copies the window's current attributes and overrides only width and height with
        // MATCH_PARENT, so every other attribute survives. A null dialog or window leaves the
        // window untouched.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        WindowManager.LayoutParams currentParams = null;
        try
        {
            if (dialog != null)
                currentParams = dialog.getWindow().getAttributes();
        } catch (NullPointerException e)
        {
        }
        if (currentParams != null)
        {
            layoutParams.copyFrom(currentParams);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (dialog != null)
                dialog.getWindow().setAttributes(layoutParams);
    }
}

    /**
     * This method display the pop-up dialog on screen.
     */
    public void show(boolean isAlert)
    {

        // The raw map holds mixed values: strings, and a nested Integer-keyed button map under
        // "InformationAction" whose entries may carry a JSONObject "ButtonAction".
        HashMap data = this.buildInformationPopup(this.activity, this.genericName, settings);
        // The pop-up needs a non-empty map with "InformationMessage". An alert (isAlert true) also
        // needs "InformationId", but a follow-up pop-up opened with show(false) does not.
        if (!data.isEmpty() && (data.containsKey("InformationId") || !isAlert) && data.containsKey("InformationMessage"))
        {
            if (data.containsKey("InformationId"))
            {
                this.informationId = (String) data.get("InformationId");
            }

            if (data.containsKey("InformationButtonLayout"))
            {
                this.buttonLayout = (String) data.get("InformationButtonLayout");
            }

            if (data.containsKey("InformationButtonLayout"))
            {
                this.buttonLayout = (String) data.get("InformationButtonLayout");
            }

            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dynamic_dialog);
            // A transparent window background (colour 0) leaves only what the dynamic_dialog
            // layout draws visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Because the dialog is non-cancellable, back presses and outside taps do not close
            // it, so closing goes through a button handler.
            dialog.setCancelable(false);
            ScrollView horizontalScrollView = (ScrollView) dialog.findViewById(R.id.scrollHoriz);
            TextView messageTextView = (OnyxTextView) dialog.findViewById(R.id.txt_title_layoutHead);
            Typeface titleRobotoMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Avenir-Medium.ttf");
            messageTextView.setTypeface(titleRobotoMedium, Typeface.BOLD);

            TextView bodyTextView = (OnyxTextView) dialog.findViewById(R.id.txt_msg_layoutBody);
            Typeface bodyRobotoMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Avenir-Medium.ttf");
            bodyTextView.setTypeface(bodyRobotoMedium, Typeface.NORMAL);

            final CheckBox chkBox = (CheckBox) dialog.findViewById(R.id.txt_msg_dontshowagain);
            Typeface bodyChkRobotoMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Avenir-Medium.ttf");
            chkBox.setTypeface(bodyChkRobotoMedium, Typeface.NORMAL);

            String dontShwoAgain = "";
            if (data.containsKey("InformationDontShowMessage"))
                dontShwoAgain = (String) data.get("InformationDontShowMessage");


            // The "don't show again" checkbox is made visible only when its message is non-empty;
            // otherwise it keeps the visibility set in the layout.
            if (!dontShwoAgain.isEmpty())
            {
                chkBox.setVisibility(View.VISIBLE);
                chkBox.setText(dontShwoAgain);
            }

            // The header view is shown only for a present, non-empty "InformationHeader".
            if (data.containsKey("InformationHeader") && !data.get("InformationHeader").toString().equals(""))
            {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(data.get("InformationHeader").toString());
            }

            chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Without "InformationDontShowMessage_Key", toggling the box stores nothing
                    // and sends no analytics. Checking stores "1" under that key and unchecking
                    // stores "0", each preceded by a write of "".
                    if (data.containsKey("InformationDontShowMessage_Key"))
                    {
                        if (isChecked)
                        {
                            settings.setAppSetting((String) data.get("InformationDontShowMessage_Key"), "");
                            settings.setAppSetting((String) data.get("InformationDontShowMessage_Key"), Integer.toString(1));
                            AnalyticsProxy.sendEventWithValue(activity, "InformationNotificationPopUp", "InformationNotificationPopUp > DontShowOptionChecked");
                        } else
                        {
                            settings.setAppSetting((String) data.get("InformationDontShowMessage_Key"), "");
                            settings.setAppSetting((String) data.get("InformationDontShowMessage_Key"), Integer.toString(0));
                            AnalyticsProxy.sendEventWithValue(activity, "InformationNotificationPopUp", "InformationNotificationPopUp > DontShowOptionUnchecked");
                        }
                    }
                }
            });

            // The message is parsed as HTML, so tags in it are rendered rather than shown as text.
            bodyTextView.setText(Html.fromHtml(data.get("InformationMessage").toString()));

            RelativeLayout bottomLayout = (RelativeLayout) dialog.findViewById(R.id.layoutBottom);
            try
            {
                // This cast only checks that the value is a HashMap. Entries of the wrong type
                // throw ClassCastException later, inside buildLayout, which the same try block
                // catches.
                HashMap<Integer, HashMap<String, Object>> buttons = (HashMap<Integer, HashMap<String, Object>>) data.get("InformationAction");
                DialogButtonLayout buttonLayout1 = new DialogButtonLayout(activity, buttonLayout, buttons, new ButtonActionListener()
                {
                    @Override
                    public void onButtonAction(HashMap<String, Object> data)
                    {

                        // Dismissing the dialog and then requesting sensor orientation undoes the
                        // lock taken in the constructor.
                        dialog.dismiss();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        String dbStatusKey = "";
                        if (data.containsKey("ButtonStatusToDB_Key"))
                            dbStatusKey = (String) data.get("ButtonStatusToDB_Key");
                        String dbStatusValue = "";
                        if (data.containsKey("ButtonStatusToDB_Value"))
                            dbStatusValue = (String) data.get("ButtonStatusToDB_Value");

                        // Analytics report the button text, or, for an image button, only
                        // "thumbs_down" or "thumbs_up" as ThumbsDown or ThumbsUp; other images
                        // send nothing. The map needs "ButtonText", and also "ButtonImage" when
                        // the text is empty.
                        if (!data.get("ButtonText").toString().isEmpty())
                        {
                            String buttonText = data.get("ButtonText").toString();
                            AnalyticsProxy.sendEventWithProperties(activity, "InformationNotificationPopUp", "InformationNotificationPopUp > ButtonClicked", buttonText);

                        } else if (!data.get("ButtonImage").toString().isEmpty())
                        {
                            if (data.get("ButtonImage").toString().equals("thumbs_down"))
                                AnalyticsProxy.sendEventWithProperties(activity, "InformationNotificationPopUp", "InformationNotificationPopUp > ButtonClicked", "ThumbsDown");
                            else if (data.get("ButtonImage").toString().equals("thumbs_up"))
                                AnalyticsProxy.sendEventWithProperties(activity, "InformationNotificationPopUp", "InformationNotificationPopUp > ButtonClicked", "ThumbsUp");
                        }

                        // Writes the button's status pair when a key is given, clears the shown
                        // flag and marks a non-empty information id "Viewed". startSync is called
                        // last, after every setting write of this click.
                        if (settings != null)
                        {
                            if (!dbStatusKey.isEmpty())
                            {
                                settings.setAppSetting(dbStatusKey, dbStatusKey);
                                settings.setAppSetting(dbStatusKey, dbStatusValue);
                                AnalyticsProxy.sendEventWithProperties(activity, "InformationNotificationPopUp", "InformationNotificationPopUp > DBUpdated", dbStatusKey + " = " + dbStatusValue);

                            }
                            settings.setInfoDialogShownStatus(false);
                            if (!informationId.equals(""))
                                settings.setAppSetting("InformationId_" + informationId, "Viewed");
                            settings.startSync();
                        }

                        try
                        {
                            // Actions dispatch on "ActionType" case-insensitively. A ButtonAction
                            // that is not a JSONObject, or an unknown type, does nothing beyond
                            // the steps above.
                            if (data.get("ButtonAction") instanceof JSONObject)
                            {
                                JSONObject response = (JSONObject) data.get("ButtonAction");
                                String actionType = response.getString("ActionType");
                                if (actionType.equalsIgnoreCase("PopUp"))
                                {
                                    // This local variable shadows the dialog field. It is a new
                                    // pop-up for "GenericInformationDialog", shown with
                                    // show(false), so it needs no "InformationId".
                                    PopUpDialog dialog = new PopUpDialog(activity, response.getString("GenericInformationDialog"));
                                    dialog.show(false);
                                } else if (actionType.equalsIgnoreCase("AppStoreNavigation"))
                                {
                                    // A missing "Parameters" ends the handler; dismissal,
                                    // analytics and settings writes have already run.
                                    if (!response.has("Parameters"))
                                        return;
                                    JSONArray jsonParameters = response.getJSONArray("Parameters");
                                    if (jsonParameters.length() > 0)
                                    {
                                        // Opens the second parameter, and only when it contains
                                        // the store host checked here.
                                        if (jsonParameters.get(1).toString().contains("play.google.com"))
                                            launchUrl(jsonParameters.get(1).toString());
                                    }
                                } else if (actionType.equalsIgnoreCase("Browse"))
                                {
                                    if (!response.has("Parameters"))
                                        return;
                                    JSONArray jsonParameters = response.getJSONArray("Parameters");
                                    if (jsonParameters.length() > 0)
                                    {
                                        // Browse opens the first parameter as a URL with no host
                                        // check.
                                        launchUrl(jsonParameters.get(0).toString());
                                    }
                                }
                                //AppFeatureNavigation
                                else if (actionType.equalsIgnoreCase("AppFeatureNavigation"))
                                {
                                    if (!response.has("Parameters"))
                                        return;
                                    // Parameters are read by position as a screen type and up to
                                    // three arguments, each defaulting to "" when absent. For
                                    // example, ["html","a"] gives screenType "html", param1 "a",
                                    // and param2 and param3 "".
                                    JSONArray jsonParameters = response.getJSONArray("Parameters");
                                    String screenType = "";
                                    if (jsonParameters.length() > 0)
                                        screenType = jsonParameters.get(0).toString();
                                    String param1 = "";
                                    if (jsonParameters.length() > 1)
                                        param1 = jsonParameters.get(1).toString();
                                    String param2 = "";
                                    if (jsonParameters.length() > 2)
                                        param2 = jsonParameters.get(2).toString();
                                    String param3 = "";
                                    if (jsonParameters.length() > 3)
                                        param3 = jsonParameters.get(3).toString();
                                    // Only the "html" screen type with a non-empty first argument
                                    // is handled, and the cast requires the activity to be a
                                    // MainActivity.
                                    if (screenType.equals("html") && !param1.isEmpty())
                                    {
                                        ((MainActivity) activity).ShowHtmlScreen(param1, param2, param3);
                                    }
                                }
                            }
                        } catch (JSONException e)
                        {
                            // A JSONException from any lookup is logged and ends the action, after
                            // the dialog has already been dismissed.
                            if (settings != null)
                                settings.logMessage(4, "ANDROID", 34, "InfoCustomPopUpDialog: createDynamicPopUp JSONException while parsing Button Data");
                        }

                    }
                });
                bottomLayout = buttonLayout1.buildLayout(bottomLayout);
            } catch (ClassCastException e)
            {
                // With a bad button map the dialog is never shown: the error is logged, the
                // orientation lock is released, and show returns.
                if (settings != null)
                    settings.logMessage(4, "ANDROID", 34, "InfoCustomPopUpDialog: createDynamicPopUp ClassCastException");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return;
            }
            // Marks an info dialog as showing; the button click handler clears this flag.
            if (settings != null)
                settings.setInfoDialogShownStatus(true);
            // Full-screen attributes are applied just before dialog.show().
            applyFullScreen(dialog);
            dialog.show();
        }
        else
        {
            // With no usable data nothing is shown, and the orientation lock from the constructor
            // is released.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            return;

        }
    }

    /**
     * This method is used to launch an external URL
     *
     * @param url the url to open
     */
    public void launchUrl(String url)
    {
        try
        {
            // ACTION_VIEW lets the system pick a handler for the URI. When none exists, the
            // failure is logged and nothing else happens.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (ActivityNotFoundException e)
        {
            if (settings != null)
                settings.logMessage(4, "ANDROID", 34, "InfoCustomPopUpDialog: launchURL ActivityNotFoundException");
        }
    }

}
