package com.soltetix.contour.editview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.location.LocationHelper;
import app.location.ResultListener;
import app.model.NativeBridge;
import app.model.ReadingEntry;
import app.util.AppLogger;
import app.util.PermissionHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The location section of the edit screen. It shows the entry's location, offers a wheel picker of
 * stored location tags, and launches the add/edit screen for tagging or editing. The locationType
 * values (-1 unknown, 0 approximate, 1 known) drive which choices and buttons appear.
 */
public class LocationPicker extends BaseEditView
{

    /* ------------------------------------------------------------------------
     * Instance variables
     * <PRE>
     * context                        - context of launching activity
     * location                       - the location associated with the entry
     * settings                       - persisted application settings
     * tagNames                       - list of location tags known to the system
     * knownLocationNames             - list of location names known to the system
     * locationsByName                - mapping between location name and location
     * contentLayout                  - container for all contents of this view
     * locationButton                 - button (current location title) on which user can tap to see drop down
     * locationTitle                  - title of the location button
     * locationSubtitle               - subtitle under location button, which shows location label
     * locationType                   - nature of any current location
     *                                  (-1 unknown, 0 approximate, 1 known)
     * dropArrow                      - drop down image
     * actionButton                   - either a Tag Location or Edit Location button
     * pickerPanel                    - the layout containing the picker and associated buttons
     * valuePicker                    - picker that allows users to pick location
     * pickerValues                   - list of choices available for location values
     * pickerIndex                    - index of actually selected location choice
     * replaceDialog                  - dialog for when location information will be overwritten
     * replaceMessage                 - message on the replace dialog
     * doNotShowCheck                 - checkbox to prevent displaying replace dialog
     * continueButton                 - overwrite existing location
     * tagLocationButton              - create a new location
     * cancelButton                   - cause no changes to happen
     * </PRE>
     * ------------------------------------------------------------------------
     */
    private ReadingEntry location;
    private NativeBridge settings;
    private DataManager appState;
    private ArrayList<String> tagNames;
    private ArrayList<String> knownLocationNames;
    private HashMap<String, ReadingEntry> locationsByName;
    private RelativeLayout contentLayout;

    private RelativeLayout locationButton;
    private TextView locationTitle;
    private TextView locationSubtitle;
    private ImageView dropArrow;
    private OnyxTextView actionButton;

    private LinearLayout pickerPanel;
    private NumberPicker valuePicker;
    protected String[] pickerValues = null;
    protected int pickerIndex = 0;
    private int locationType;

    private Dialog replaceDialog;
    private OnyxTextView replaceMessage;
    private CheckBox doNotShowCheck;
    private Button continueButton;
    private Button tagLocationButton;
    private Button cancelButton;

    private Context context;


    /* ------------------------------------------------------------------------
     * Constructor, use specified context of launching activity to initialize
     * instance variables
     *
     * @param context - current context
     * ------------------------------------------------------------------------
     */
    public LocationPicker(Context context)
    {
        // Fields inherited from BaseEditView are read below, so the superclass constructor must
        // have set them up first. These are horizontalPadding, contentWidth, smallPadding,
        // fontRoman and fontMedium.
        super(context);
        this.context = context;

        // Initialize contained data structures
        this.location = new ReadingEntry();
        // These lookups give shared singletons. The three collections start empty and are only
        // filled by refreshLocationState.
        this.appState = DataManager.getInstance();
        this.settings = appState.getLogger();
        this.tagNames = new ArrayList<>();
        this.knownLocationNames = new ArrayList<>();
        this.locationsByName = new HashMap<>();

        // Location layout inits
        contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        locationButton = new RelativeLayout(context);
        locationButton.setBackground(getResources().getDrawable(R.drawable.editview_whitebg));
        // A fixed id is needed so locationSubtitle can be placed BELOW this button inside the
        // RelativeLayout.
        locationButton.setId(111111);
        dropArrow = new ImageView(context);
        dropArrow.setImageDrawable(getResources().getDrawable(R.drawable.drop_down_arrow));
        RelativeLayout.LayoutParams imagParam = new RelativeLayout.LayoutParams(horizontalPadding, horizontalPadding);
        imagParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        imagParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        locationButton.addView(dropArrow, imagParam);

        locationTitle = new TextView(context);
        locationTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        locationTitle.setGravity(Gravity.CENTER);
        locationTitle.setText(this.context.getResources().getString(R.string.comm_unknownlocationhdr));
        locationTitle.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
        locationTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        locationTitle.setTypeface(fontRoman);
        locationTitle.setClickable(false);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        locationButton.addView(locationTitle, lParams);

        locationButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPicker();
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(contentWidth, (int) getResources().getDimension(R.dimen.addactivity_btn_height));
        lp.setMargins(0, horizontalPadding, 0, (int) (horizontalPadding * 0.5));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        contentLayout.addView(locationButton, lp);

        locationSubtitle = new TextView(getContext());
        locationSubtitle.setPadding(0, (int) (horizontalPadding * 0.5), 0, (int) (horizontalPadding * 0.5));
        locationSubtitle.setGravity(Gravity.CENTER);
        locationSubtitle.setText(this.context.getResources().getString(R.string.comm_unknownlocationtxt));
        locationSubtitle.setTypeface(fontMedium, Typeface.NORMAL);
        locationSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        locationSubtitle.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(contentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.BELOW, locationButton.getId());
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        contentLayout.addView(locationSubtitle, lp2);

        actionButton = new OnyxTextView(context);
        actionButton.setTypeface(fontRoman);
        actionButton.setGravity(Gravity.CENTER_HORIZONTAL);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        actionButton.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
        actionButton.setBackground(getResources().getDrawable(R.drawable.editview_styleguide_graybtn));
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEditLocation();
            }
        });
        RelativeLayout.LayoutParams locationActionBtnParams = new RelativeLayout.LayoutParams(contentWidth,
                                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
        locationActionBtnParams.setMargins(0, horizontalPadding, 0, horizontalPadding);
        locationActionBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        locationActionBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        contentLayout.addView(actionButton, locationActionBtnParams);
        // The action button starts hidden because the initial state is the unknown location state.
        // refreshLocationState, loadCurrentLocation or a picker selection shows it later.
        actionButton.setVisibility(GONE);
        this.addView(contentLayout);
    }

    
    /* ------------------------------------------------------------------------
     * Retrieve an array of choices from which to select new locations. The
     * list of choices depends on the type of the current location: without a
     * location the sorted location tags are offered, otherwise all location
     * tags.
     * ------------------------------------------------------------------------
     */
    private void getTagArray()
    {
        // Null out the current list of location choices
        pickerValues = null;

        // Without a location, offer the sorted location tags
        if (locationType == -1)
        {
            pickerValues = new String[knownLocationNames.size()];
            pickerValues = knownLocationNames.toArray(pickerValues);
        }

        // Otherwise offer all location tags
        else
        {
            pickerValues = new String[tagNames.size()];
            pickerValues = tagNames.toArray(pickerValues);
        }

        // Done
        return;

    }


    /* ------------------------------------------------------------------------
     * Confirm that the user really wants to change the location. If the
     * user has already notified us that he or she does not want to be
     * prompted, then it's OK to just change the location without requiring
     * any further user input.
     *
     * @param tag - new user-selected location
     * @param newLocation - new location object, with all the details filled in
     * ------------------------------------------------------------------------
     */
    private void confirmLocationChange(final String tag, final ReadingEntry newLocation)
    {
        // If the user has not cancelled out of this dialog, verify his intent
        boolean willNotShowAgain;
        // The setting is written as the string "1" and read back here as a boolean. Both ends must
        // agree on that encoding.
        willNotShowAgain = settings.getAppSetting("HideChangeLocationAlert");
        if (!willNotShowAgain)
        {
            // Create a new dialog if this is the first time we are throwing
            // up this particular popup
            if (null == replaceDialog)
            {
                replaceDialog = new Dialog(context);
                replaceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                replaceDialog.setContentView(R.layout.editview_approximate_location_replace_popup);
                // Not cancellable, so the dialog closes only through one of its three buttons.
                // Each of those buttons dismisses it.
                replaceDialog.setCancelable(false);
                replaceDialog.setCanceledOnTouchOutside(false);
                replaceMessage = (OnyxTextView) replaceDialog.findViewById(R.id.appLocationReplaceMsg);
                doNotShowCheck = (CheckBox) replaceDialog.findViewById(R.id.do_not_show_btn);
                continueButton = (Button) replaceDialog.findViewById(R.id.continue_btn);
                tagLocationButton = (Button) replaceDialog.findViewById(R.id.tagLocation_btn);
                cancelButton = (Button) replaceDialog.findViewById(R.id.cancel_btn);
                doNotShowCheck.setTypeface(fontMedium);
            }

            // Populate the form with the strings associated with this location
            replaceMessage.setText(String.format(getResources().getString(R.string.comm_changelocationtxt),
                                                 this.location.toString(),
                                                 tag,
                                                 newLocation.toString()));

            // Attach listeners to the buttons included in the dialog
            continueButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsProxy.sendEventWithProperties(context,
                                                           "EditEntry",
                                                           "Location> SelectTag",
                                                           "ChangeLocationPopUp > Continue");
                    // Merging into the existing location object keeps the same instance, which
                    // getLocation callers may already hold.
                    replaceDialog.dismiss();
                    if (doNotShowCheck.isChecked())
                    {
                        AnalyticsProxy.sendEventWithProperties(context,
                                                               "EditEntry",
                                                               "Location> SelectTag",
                                                               "ChangeLocationPopUp > Do Not Show Again");
                        settings.setAppSetting("HideChangeLocationAlert",
                                               Integer.toString(1));
                    }
                    location.mergeFrom(newLocation);
                    locationTitle.setText(tag);
                    locationSubtitle.setText(newLocation.toString());
                    actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
                    // After taking over a stored location, the entry counts as known, so the
                    // action button now reads Edit.
                    locationType = 1;
                }
            });
            tagLocationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    /* Move over to the add/edit screen so that user can key
                       in their information */
                    AnalyticsProxy.sendEventWithProperties(context,
                                                           "EditEntry",
                                                           "Location> SelectTag",
                                                           "ChangeLocationPopUp > TagLocation");
                    replaceDialog.dismiss();
                    // Choosing to tag also respects the "do not show again" box, but sends no
                    // analytics event for it, unlike Continue.
                    if (doNotShowCheck.isChecked())
                    {
                        settings.setAppSetting("HideChangeLocationAlert",
                                               Integer.toString(1));
                    }
                    openEditLocation();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsProxy.sendEventWithProperties(context,
                                                           "EditEntry",
                                                           "Location> SelectTag",
                                                           "ChangeLocationPopUp > Cancel");
                    replaceDialog.dismiss();
                }
            });

            // Bring up the user interface
            replaceDialog.show();
        }

        // If the user previously indicated he no longer wants to be asked,
        // just change the location without any further user input
        else
        {
            location.mergeFrom(newLocation);
            locationTitle.setText(tag);
            locationSubtitle.setText(newLocation.toString());
            actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
            locationType = 1;
        }

        // Done
        return;

    }


    /* ------------------------------------------------------------------------
     * Allow users to modify an existing location or to add a location to an
     * entry that does not already have one
     * ------------------------------------------------------------------------
     */
    private void openEditLocation()
    {
        // Only the edit path is logged here. Tagging an approximate location is logged by the
        // caller's own events.
        if (locationType == 1)
            AnalyticsProxy.sendEventWithValue(context,
                                              "EditEntry",
                                              "Location> EditLocation");

        // The add/edit screen reads the location through the shared data manager rather than the
        // intent. loadCurrentLocation later reads the result back and clears it.
        appState.setCurrentLocation(location);

        Intent i = new Intent(context, AddnewActivity.class);
        // The request code 1 and the extras "NewCompType" set to 8 and "LocationType" are what the
        // result handler and AddnewActivity expect. The cast requires the context to be an
        // EditviewActivity.
        i.putExtra("NewCompType", 8);
        i.putExtra("LocationType", locationType);

        ((EditviewActivity)context).startActivityForResult(i, 1);
    }


    /* ------------------------------------------------------------------------
     * Update the state of the GUI according to the state of the location,
     * either unknown, approximate or known.
     * ------------------------------------------------------------------------
     */
    private void refreshLocationState()
    {
        // Clear the current list of locations in the system
        // prior to repopulating them
        knownLocationNames.clear();
        locationsByName.clear();
        tagNames.clear();

        knownLocationNames.addAll(appState.getSortedLocationTags());
        locationsByName.putAll(appState.getLocationsByTag());
        tagNames.addAll(appState.getLocationTags());

        // If the entry already has a location, offer to tag an approximate
        // location or to edit a known one
        if (this.hasLocation())
        {
            // A valid location with an empty timestamp is treated as approximate. A non-empty
            // timestamp is treated as a known location, and the timestamp also serves as its
            // display title.
            if (location.getTimestamp().isEmpty())
            {
                locationType = 0;
                locationTitle.setText(context.getResources().getString(R.string.comm_approximatelocationhdr));
                actionButton.setText(context.getResources().getString(R.string.comm_taglocationtxt));
            }

            // User can edit if current location is known
            else
            {
                locationType = 1;
                locationTitle.setText(location.getTimestamp());
                actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
            }

            // If no locations are available, make sure we deactivate the list box from coming up
            if (tagNames.size() == 0 && locationsByName.size() == 0)
            {
                locationButton.setClickable(false);
                dropArrow.setVisibility(GONE);
            }
            else
            {
                locationButton.setClickable(true);
                dropArrow.setVisibility(VISIBLE);
            }

            actionButton.setVisibility(VISIBLE);
            locationSubtitle.setText(location.toString());

            // A flags value of -1 makes the action button inert while keeping it visible.
            if (location.getFlags() == -1)
                actionButton.setClickable(false);
            else
                actionButton.setClickable(true);
        }

        // Otherwise show the unknown location state and hide the action button
        else
        {
            locationType = -1;
            locationTitle.setText(context.getResources().getString(R.string.comm_unknownlocationhdr));
            actionButton.setVisibility(GONE);
            locationSubtitle.setText(context.getResources().getString(R.string.comm_unknownlocationtxt));

            // If no locations are available, make sure we deactivate the list box from coming up
            if (locationsByName.size() == 0)
            {
                locationButton.setClickable(false);
                dropArrow.setVisibility(GONE);
            }
            else
            {
                locationButton.setClickable(true);
                dropArrow.setVisibility(VISIBLE);
            }
        }

        // Based on the known tags, calculate the array of
        // picker values
        getTagArray();
    }


    /* ------------------------------------------------------------------------
     * Allow user to modify location. We bring up the Picker and create it only
     * if it is not already created.
     * ------------------------------------------------------------------------
     */
    public void showPicker()
    {
        AnalyticsProxy.sendEventWithProperties(context,
                                               "EditEntry",
                                               "Location> SelectTag",
                                               this.locationTitle.getText().toString());

        // If the picker has not yet been constructed,
        // build and attach listeners to it
        if (null == pickerPanel)
        {
            pickerPanel = new LinearLayout(context);
            pickerPanel.setOrientation(LinearLayout.VERTICAL);

            // Construct the picker's "Done" button and attach a listener to it
            final TextView doneView = new TextView(context);
            doneView.setText(getResources().getString(R.string.comm_donebtn));
            doneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                 getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));
            doneView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
            doneView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Get the currently selected location
                    AnalyticsProxy.sendEventWithProperties(context,
                                                           "EditEntry",
                                                           "Location> SelectTag",
                                                           "Done");
                    // pickerIndex mirrors the wheel's value. It is reset to 0 whenever the values
                    // are refreshed, so it stays within pickerValues.
                    String tag = pickerValues[pickerIndex];

                    // Do nothing if there is no change associated with the current
                    // location. Otherwise take some action depending on the type of
                    // location we are saving
                    if (!location.getTimestamp().equals(tag))
                    {
                        // Without a location, take over the selected known location
                        if (locationType == -1)
                        {
                            // Retrieve the location entry corresponding to the name in
                            // the raw value
                            ReadingEntry newLocation = locationsByName.get(tag);
                            location.mergeFrom(newLocation);
                            locationTitle.setText(tag);
                            locationSubtitle.setText(newLocation.toString());
                            actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
                            actionButton.setVisibility(VISIBLE);
                            locationType = 1;
                        }

                        else
                        {
                            // For a known location, take over the selected known
                            // location or just rename the current one
                            if (locationType != 0)
                            {
                                if (locationsByName.containsKey(tag))
                                {
                                    ReadingEntry newLocation = locationsByName.get(tag);
                                    location.mergeFrom(newLocation);
                                    locationTitle.setText(tag);
                                    locationSubtitle.setText(newLocation.toString());
                                }
                                else
                                {
                                    // A tag that matches no stored location renames the current
                                    // location in place and marks it with flags 1.
                                    location.setTimestamp(tag);
                                    location.setFlags(1);
                                    locationTitle.setText(tag);
                                }
                            }

                            // Otherwise the user has elected to give the new entry
                            // a location. Ensure the all is OK with him first.
                            else
                            {
                                /* Safeguard against the case where user select location from picker corresponding to known location */
                                if (locationsByName.containsKey(tag))
                                    confirmLocationChange(tag, locationsByName.get(tag));

                                    /* Tag the location without the edit view screen */
                                else
                                {
                                    // This branch sets a title only; unlike the known-location
                                    // rename, it does not set flags to 1.
                                    location.setTimestamp(tag);
                                    locationTitle.setText(tag);
                                    actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
                                    locationType = 1;
                                }
                            }
                        }
                    }

                    pickerPanel.setVisibility(GONE);
                }
            });

            // Construct the picker's "Cancel" button and attach a listener to it
            final TextView cancelView = new TextView(context);
            cancelView.setText(getResources().getString(R.string.comm_cancelbtn));
            cancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                   getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));
            cancelView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
            cancelView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsProxy.sendEventWithProperties(context,
                                                           "EditEntry",
                                                           "Location> SelectTag",
                                                           "Cancel");

                    // Hide the picker
                    pickerPanel.setVisibility(GONE);

                    // Restore the action button to match the current location type
                    if (locationType != -1)
                    {
                        boolean bMakeVisible = (0 == locationType);
                        if (bMakeVisible)
                            actionButton.setText(context.getResources().getString(R.string.comm_taglocationtxt));
                        else
                            actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
                        actionButton.setVisibility(VISIBLE);
                    }
                    else
                        actionButton.setVisibility(GONE);
                }
            });

            // Construct the bubble button and add the text views
            // representing the "Cancel" and "Done" buttons
            RelativeLayout buttonLayout = new RelativeLayout(context);
            buttonLayout.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickertop_bg));
            RelativeLayout.LayoutParams cancelViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            cancelViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            buttonLayout.addView(cancelView, cancelViewParams);

            RelativeLayout.LayoutParams doneViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                          RelativeLayout.LayoutParams.WRAP_CONTENT);
            doneViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            buttonLayout.addView(doneView, doneViewParams);
            View lineView = new View(context);
            lineView.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_picker_linecolor));
            LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lineView.setLayoutParams(lineViewParams);

            // Create the menu bubble surrounding the picker
            LinearLayout bubble = new LinearLayout(context);
            bubble.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickerbottom_bg));
            bubble.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            // With zero height and weight 1, the bubble takes whatever height is left in the
            // vertical panel, below the button bar and the 1 px divider.
            bubbleParams.weight = 1.0f;
            bubble.setLayoutParams(bubbleParams);

            // Construct and attach a valuePicker to the bubble
            valuePicker = new NumberPicker(context);
            // pickerValues must already be filled, by refreshLocationState during attach, before
            // this first build.
            valuePicker.setMaxValue(pickerValues.length - 1);
            valuePicker.setMinValue(0);
            valuePicker.setDisplayedValues(pickerValues);
            // Wrapping is off so the list does not loop between its last and first tags.
            valuePicker.setWrapSelectorWheel(false);
            // Blocking descendant focus stops the picker's inner edit field from taking focus and
            // bringing up the keyboard when it is tapped.
            valuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            valuePicker.setValue(pickerIndex);
            valuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPicker picker,
                                          int oldVal,
                                          int newVal)
                {
                    pickerIndex = newVal;
                }
            });
            bubble.addView(valuePicker);

            // Construct the location picker
            pickerPanel.addView(buttonLayout);
            pickerPanel.addView(lineView);
            pickerPanel.addView(bubble);
            RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            pickerParams.setMargins(0, horizontalPadding, 0, 0);
            pickerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            contentLayout.addView(pickerPanel, pickerParams);
        }

        // Otherwise refresh the picker's values and reset its selection
        else
        {
            // On each reuse, the old values are cleared before the range is applied again, then the
            // new values and setValue are set, and the selection goes back to the first entry.
            valuePicker.setDisplayedValues(null);
            valuePicker.setMaxValue(pickerValues.length - 1);
            valuePicker.setMinValue(0);
            valuePicker.setDisplayedValues(pickerValues);
            pickerIndex = 0;
            valuePicker.setValue(0);
        }

        // Show the picker
        pickerPanel.setVisibility(VISIBLE);
    }


    /* ------------------------------------------------------------------------
     * Take over the current location held by the data manager and initialize
     * the contents of the appropriate UI elements so that the user can view
     * and/or alter it
     * ------------------------------------------------------------------------
     */
    public void loadCurrentLocation()
    {
        // A copy of the shared location is merged in, so edits here do not touch the data
        // manager's object. The data manager must hold a non-null current location when this is
        // called.
        location.mergeFrom((ReadingEntry)appState.getCurrentLocation().copy());
        // As in refreshLocationState, a non-empty timestamp means a known location and an empty
        // one means approximate. Here the validity check is skipped.
        if (!location.getTimestamp().isEmpty())
        {
            locationTitle.setText(location.getTimestamp());
            actionButton.setText(context.getResources().getString(R.string.comm_editlocationtxt));
            locationType = 1;
        }
        else
        {
            locationTitle.setText(context.getResources().getString(R.string.comm_approximatelocationhdr));
            actionButton.setText(context.getResources().getString(R.string.comm_taglocationtxt));
            locationType = 0;
        }
        locationSubtitle.setText(location.toString());

        if (location.getFlags() == -1)
            actionButton.setClickable(false);
        else
            actionButton.setClickable(true);

        // Clear the current location held by the data manager
        appState.setCurrentLocation(null);
    }


    /* ------------------------------------------------------------------------
     * Retrieve the current reading's location.
     *
     * return ReadingEntry containing the location
     * ------------------------------------------------------------------------
     */
    public ReadingEntry getLocation()
    {
        // Returns the live instance that all merges write into, not a copy.
        return location;
    }


    /* ------------------------------------------------------------------------
     * Once the view is attached to a window, it will need to be initialized
     * according to the stored location data
     * ------------------------------------------------------------------------
     */
    @Override
    protected void onAttachedToWindow()
    {
        // Request location access if a permission is missing or location is unavailable
        PermissionHelper permissionHelper = PermissionHelper.getInstance((EditviewActivity)context);
        // Location access is requested if either fine or coarse permission is missing, or if
        // location services are off.
        if (!permissionHelper.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION") ||
            !permissionHelper.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION") ||
            !permissionHelper.isLocationEnabled(context)
        )
        {
            permissionHelper.requestPermissions((EditviewActivity) context, 3,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        }
        else
        {
            requestCurrentLocation();
        }

        // The state is refreshed before the superclass attach runs, so the labels and pickerValues
        // are ready before the first draw or picker tap.
        refreshLocationState();

        super.onAttachedToWindow();
    }

    /* ------------------------------------------------------------------------
     * Ask the device for the current place of an entry that has none: a fix,
     * then its address; DataManager.getLocationForManualReading makes it the
     * entry's place
     * ------------------------------------------------------------------------
     */
    public void requestCurrentLocation()
    {
        if (hasLocation())
            return;
        final LocationHelper helper = new LocationHelper();
        helper.requestLocation(context, "LocationPicker", new ResultListener()
        {
            @Override
            public void onResult(String result)
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("ReqType") == 1)
                        helper.reverseGeocode(context, json.getString("ReqID"), json.getDouble("Latitude"),
                                              json.getDouble("Longitude"), this);
                    else if (json.optInt("ReqType") == 2)
                        appState.getLocationForManualReading(result);
                }
                catch (JSONException e)
                {
                    AppLogger.error("LocationPicker", "bad location result " + result);
                }
            }

            @Override
            public void onError(String error)
            {
                AppLogger.debug("LocationPicker", "no current location: " + error);
            }
        });
    }

    /* ------------------------------------------------------------------------
     * Update the location information in this entry if it has no valid
     * location yet
     *
     * @param location the ReadingEntry containing the location information
     * ------------------------------------------------------------------------
     */
    public void setLocation(ReadingEntry location)
    {
        // An incoming location only fills an entry that has none; an existing valid location is
        // never overwritten. The argument must be non-null.
        if (!this.location.isValid() && location.isValid())
        {
            this.location.mergeFrom((ReadingEntry) location.copy());
            // While the view is detached, the refresh waits for onAttachedToWindow, which performs
            // it anyway.
            if (this.isAttachedToWindow())
                refreshLocationState();
        }
    }

    /* ------------------------------------------------------------------------
     * Determine whether the entry has a valid location
     *
     * return true if the entry has a location and false when it does not
     * ------------------------------------------------------------------------
     */
    public boolean hasLocation()
    {
        return location.isValid();
    }

}
