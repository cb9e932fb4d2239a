/*
 * Lets the user edit DataManager's current location entry, either its tag or its address, and then
 * finishes with RESULT_OK or RESULT_CANCELED. onCreate takes a copy of the current location, looks
 * up the views and builds two shared input listeners. It then shows the tag form when the
 * "EditLocation" extra is 0 or absent, and the address form otherwise. The address is edited on
 * two panels: Continue keeps the first panel's values in fields, Back returns to that panel, and
 * Save writes all six values onto the copy and passes it to setCurrentLocation. Saving a tag first
 * checks the existing tags for a clash and asks before replacing.
 */
package com.soltetix.contour.editview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.ReadingEntry;
import app.reminder.ActivityHelper;
import app.util.AppUtils;
import app.util.LocaleContextWrapper;

import java.util.HashMap;

public class EditLocationActivity extends Activity implements ActivityCallbacks {

    /**
     * Read from the "EditLocation" intent extra. 0 selects the tag form and any other value
     * selects the address form. It stays 0 when the intent carries no extras.
     */
    private int editMode;

    private UiMetrics typefaces;

    private DataManager dataManager;

    private TextView titleText;

    private TextView doneText;

    private TextView cancelText;

    private OnyxTextView saveButton;

    private OnyxTextView backButton;

    private OnyxTextView cancelButton;

    private NotchView notchView;

    private EditText tagEditText;

    private OnyxTextView tagEditView;

    private OnyxTextView tagView;

    /**
     * Object returned by copy() on DataManager's current location. Both forms read from it, and
     * edits reach DataManager only through setCurrentLocation on a save path.
     */
    private ReadingEntry location;

    private LinearLayout tagLayout;

    private LinearLayout addressLayout;

    private InputMethodManager inputMethodManager;

    private EditText address1Text;

    private EditText address2Text;

    private EditText cityText;

    private EditText stateText;

    private EditText countryText;

    private EditText zipText;

    /**
     * address1, address2 and city hold the first panel's values, captured by Continue.
     * showAddressForm puts them back when returnedToAddress is set, and Save reads them from the
     * fields again.
     */
    private String address1;

    private String address2;

    private String city;

    private String state;

    private String country;

    private String zip;

    private OnyxTextView continueButton;

    private RelativeLayout addressLayout1;

    private RelativeLayout addressLayout2;

    /**
     * One instance is attached to every EditText on all panels.
     */
    private View.OnFocusChangeListener focusListener;

    private TextView.OnEditorActionListener editorActionListener;

    /**
     * Set by Back on the postal panel so the first address panel shows the kept values instead of
     * reloading the entry's.
     */
    private boolean returnedToAddress = false;

    /**
     * Stores the tag on the working copy and finishes with RESULT_OK, unless DataManager's tag map
     * already holds an entry under that tag. In that case a dialog names the existing entry.
     * Cancel only dismisses the dialog and leaves the tag screen open, while Replace deletes the
     * existing entry and then saves. For example, if "Home" already maps to an entry, typing
     * "Home" raises the dialog instead of saving.
     */
    private void saveTag(final String tag) {
        HashMap<String, ReadingEntry> locationByTag = dataManager.getLocationsByTag();
        if (locationByTag.containsKey(tag)) {

            final ReadingEntry entry = locationByTag.get(tag);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Reuses the reminder prompt layout: its snooze button acts as Cancel and its ok
            // button as Replace, with the texts overwritten below.
            dialog.setContentView(R.layout.reminder_snooze_prompt);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // With cancelling and outside touches disabled, only one of the two buttons can close
            // the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView heading = (TextView) dialog.findViewById(R.id.reminderTitleTV);
            heading.setText(getResources().getString(R.string.comm_dulocationhdr));

            TextView message = (TextView) dialog.findViewById(R.id.reminderMessageTV);
            message.setText(String.format(getResources().getString(R.string.comm_dulocationtxt), entry.toString()));

            Button cancel = (Button) dialog.findViewById(R.id.snoozeButton);
            cancel.setText(getResources().getString(R.string.comm_cancelbtn));
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                            "Location> EditLocation", "DuplicateTagPopup> Cancel");
                    dialog.dismiss();
                }
            });

            Button replace = (Button) dialog.findViewById(R.id.okButton);
            replace.setText(getResources().getString(R.string.comm_replacebtn));
            replace.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                            "Location> EditLocation", "DuplicateTagPopup> Replace");
                    dialog.dismiss();
                    // The clashing entry is removed before the copy takes its tag, so the tag map
                    // does not end up with two entries under one tag.
                    dataManager.deleteLocation(entry);

                    location.setTimestamp(tag);
                    // Flag value 1 is set on both the replace path and the no-clash path.
                    location.setFlags(1);

                    dataManager.setCurrentLocation(location);
                    // The keyboard is hidden before finish() so it does not stay up over the
                    // calling screen.
                    inputMethodManager.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);

                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            dialog.show();
        } else {

            // No clash: the same steps as Replace, without deleting anything.
            location.setTimestamp(tag);
            location.setFlags(1);
            dataManager.setCurrentLocation(location);
            inputMethodManager.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);

            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Shows only the tag layout and fills both tag views with the current tag. The header's Cancel
     * and Done drive this form.
     */
    private void showTagForm() {

        titleText.setText(getResources().getString(R.string.comm_editloctaghdr));

        tagEditText.setVisibility(View.VISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        addressLayout1.setVisibility(View.GONE);
        addressLayout2.setVisibility(View.GONE);

        tagEditText.setText(location.getTimestamp());
        tagEditView.setText(location.getTimestamp());
        tagEditText.setOnFocusChangeListener(focusListener);
        tagEditText.setOnEditorActionListener(editorActionListener);

        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();

            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newTag = tagEditText.getText().toString().trim();
                // A blank tag, or one equal to the current tag after trimming, counts as a cancel.
                // For example, "  Work " with the current tag "Work" trims to "Work" and finishes
                // with RESULT_CANCELED without calling saveTag.
                if (location.getTimestamp().equals(newTag) || newTag.isEmpty()) {
                    inputMethodManager.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
                    Intent data = new Intent();
                    setResult(RESULT_CANCELED, data);
                    finish();
                } else {
                    saveTag(newTag);
                }
            }
        });
    }

    /**
     * Shows the first address panel. It is called from onCreate and again from Back, and each call
     * rebinds the listeners; setOnClickListener replaces the previous handler.
     */
    private void showAddressForm() {

        titleText.setText(getResources().getString(R.string.comm_editlocationtxt));

        tagEditText.setVisibility(View.GONE);
        tagLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.VISIBLE);
        addressLayout1.setVisibility(View.VISIBLE);
        addressLayout2.setVisibility(View.GONE);

        // The address flow saves through the panel buttons, so the header Done is hidden.
        // INVISIBLE still keeps its space in the layout.
        doneText.setVisibility(View.INVISIBLE);

        tagView.setText(location.getTimestamp());

        // On the first showing the fields come from the entry. After Back they come from the
        // values kept by Continue, so those edits survive the round trip.
        if (!returnedToAddress) {
            address1Text.setText(location.getName());
            address2Text.setText(location.getCategory());
            cityText.setText(location.getSubject());

        } else {
            address1Text.setText(address1);
            address2Text.setText(address2);
            cityText.setText(city);
        }

        address1Text.setOnFocusChangeListener(focusListener);
        address1Text.setOnEditorActionListener(editorActionListener);
        address2Text.setOnFocusChangeListener(focusListener);
        address2Text.setOnEditorActionListener(editorActionListener);
        cityText.setOnFocusChangeListener(focusListener);
        cityText.setOnEditorActionListener(editorActionListener);

        // The panel Cancel and the header Cancel below do the same thing and send the same
        // analytics event.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                        "Location> EditLocation > EditAddress", "Cancel");
                inputMethodManager.hideSoftInputFromWindow(address1Text.getWindowToken(), 0);
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();

            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                        "Location> EditLocation > EditAddress", "Continue");
                // Continue only keeps the values in fields; nothing is written to the location
                // until Save.
                address1 = address1Text.getText().toString().trim();
                address2 = address2Text.getText().toString().trim();
                city = cityText.getText().toString().trim();
                showPostalForm();

            }
        });

        // Rebinding the header Cancel here replaces any handler set by the tag form, so it carries
        // this form's analytics.
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                        "Location> EditLocation > EditAddress", "Cancel");
                inputMethodManager.hideSoftInputFromWindow(address1Text.getWindowToken(), 0);
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();

            }

        });

    }

    /**
     * Swaps to the second address panel and fills state, country and zip from the entry's note,
     * tag and unit.
     */
    private void showPostalForm() {
        addressLayout1.setVisibility(View.GONE);
        addressLayout2.setVisibility(View.VISIBLE);

        stateText.setText(location.getNote());
        countryText.setText(location.getTag());
        zipText.setText(location.getUnit());

        stateText.setOnFocusChangeListener(focusListener);
        stateText.setOnEditorActionListener(editorActionListener);
        countryText.setOnFocusChangeListener(focusListener);
        countryText.setOnEditorActionListener(editorActionListener);
        zipText.setOnFocusChangeListener(focusListener);
        zipText.setOnEditorActionListener(editorActionListener);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                        "Location> EditLocation > EditAddress", "Back");
                // The flag must be set before showAddressForm so that it reloads the kept values
                // rather than the entry's.
                returnedToAddress = true;
                showAddressForm();

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry",
                        "Location> EditLocation > EditAddress", "Save");
                inputMethodManager.hideSoftInputFromWindow(stateText.getWindowToken(), 0);
                // All six values are read from their fields when Save runs. The first panel's
                // EditTexts keep their text while hidden.
                address1 = address1Text.getText().toString().trim();
                address2 = address2Text.getText().toString().trim();
                city = cityText.getText().toString().trim();
                state = stateText.getText().toString().trim();
                country = countryText.getText().toString().trim();
                zip = zipText.getText().toString().trim();

                // Mapping onto the entry: address1→name, address2→category, city→subject,
                // state→note, country→tag, zip→unit. These match the getters used to fill the
                // forms.
                location.setName(address1);
                location.setCategory(address2);
                location.setSubject(city);
                location.setNote(state);
                location.setTag(country);
                location.setUnit(zip);

                // The copy goes to DataManager only after all six setters have run.
                dataManager.setCurrentLocation(location);

                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();

            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(stateText.getWindowToken(), 0);
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();

            }
        });

    }

    /**
     * Order matters: the location copy, the views and both listeners must exist before showTagForm
     * or showAddressForm runs, because both read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring from saved state is not supported; the process is terminated instead.
        if (savedInstanceState != null) {
            savedInstanceState = null;
            System.exit(0);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_location);
        if (getIntent().getExtras() != null) {
            editMode = getIntent().getExtras().getInt("EditLocation");
        }

        dataManager = DataManager.getInstance();
        typefaces = UiMetrics.getInstance(this);

        // The copy is taken before any form reads location, so the forms fill from it.
        location = (ReadingEntry) dataManager.getCurrentLocation().copy();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setTextAppearance(EditLocationActivity.this, R.style.Menu);

        titleText.setTypeface(typefaces.getLightTypeface());
        doneText = (TextView) findViewById(R.id.doneTextView);
        doneText.setTypeface(typefaces.getLightTypeface());

        cancelText = (TextView) findViewById(R.id.cancelTextView);
        cancelText.setTypeface(typefaces.getLightTypeface());

        tagEditText = (EditText) findViewById(R.id.editTagTextView);
        tagLayout = (LinearLayout) findViewById(R.id.editTagLayout);

        tagEditView = (OnyxTextView) findViewById(R.id.tagEditTextView);

        addressLayout = (LinearLayout) findViewById(R.id.editAddressLayout);
        tagView = (OnyxTextView) findViewById(R.id.tagTextView);

        notchView = (NotchView) findViewById(R.id.notchView);

        // The notch view is laid out first, and its layout height is then set from
        // getNotchViewHeight.
        notchView.invalidate();
        notchView.layoutAtFortyPercent();
        notchView.getLayoutParams().height = notchView.getNotchViewHeight();

        addressLayout1 = (RelativeLayout) findViewById(R.id.editAddressLayout1);
        address1Text = (EditText) findViewById(R.id.address1TextView);
        address2Text = (EditText) findViewById(R.id.address2TextView);
        cityText = (EditText) findViewById(R.id.cityTextView);

        cancelButton = (OnyxTextView) findViewById(R.id.cancelBtn);
        continueButton = (OnyxTextView) findViewById(R.id.continueBtn);

        addressLayout2 = (RelativeLayout) findViewById(R.id.editAddressLayout2);
        stateText = (EditText) findViewById(R.id.stateTextView);
        countryText = (EditText) findViewById(R.id.countryTextView);
        zipText = (EditText) findViewById(R.id.zipTextView);

        backButton = (OnyxTextView) findViewById(R.id.backBtn);
        saveButton = (OnyxTextView) findViewById(R.id.saveBtn);

        // On focus it shows the cursor and asks for the soft keyboard; on focus loss it hides both
        // for that view. Views that are not EditTexts are ignored.
        focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v instanceof EditText) {
                    if (hasFocus) {
                        ((EditText) v).setCursorVisible(true);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    } else {
                        ((EditText) v).setCursorVisible(false);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                }

            }
        };

        editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the Done action, or when a key event arrives with key code 16; events
                // are null for plain IME actions.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == 16)) {
                    v.setCursorVisible(false);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false leaves the action unconsumed, so default handling still runs.
                return false;
            }

        };

        // An absent extra leaves editMode at 0, so the tag form is the default.
        if (editMode == 0) {
            showTagForm();
        } else {
            returnedToAddress = false;
            showAddressForm();
        }
    }

    /**
     * On API 24 and above the base context is wrapped in a locale built from the app's language
     * code, using only the part before the first underscore. For example, "de_DE" gives "de".
     * Below API 24 the base context is used unchanged.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Context context = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String languageCode = AppUtils.getLanguageCode(base);
            // A code without an underscore yields a one-element array, so lang[0] is the whole
            // code.
            String[] lang = languageCode.split("_");
            context = LocaleContextWrapper.createLocalizedContext(context, lang[0].toString());
        }
        super.attachBaseContext(context);
    }

    /**
     * ActivityHelper.refresh is called on both pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.refresh();
    }

}
