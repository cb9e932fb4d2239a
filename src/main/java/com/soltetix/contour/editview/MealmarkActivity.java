/*
 * Lets the user attach a meal marker (fasting, before meal, after meal) and a meal type
 * (breakfast, lunch, dinner, snack) to one glucose reading, and edit the value itself when the
 * reading was entered by hand. onCreate reads the launch extras into an EventSet that holds a
 * GlucoseRecord and a LocaleContextActivity mark, then shows either the full marker layout or a
 * meal-type-only layout. The selection methods change the mark's major and minor indices and
 * redraw the buttons, the meal icon and the reading pill, whose colour comes from
 * DataManager.getEventLevel on that EventSet. The screen ends through finishWithResult or
 * finishWithReading, which return "MealmarkType", "MealType" and "Reading value" extras; for meter
 * readings the mark is also written through the logger. A local "updateui" broadcast, registered
 * only between onResume and onPause, re-applies the stored marker.
 */
package com.soltetix.contour.editview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.NativeBridge;
import app.model.SnoozeDialogCallback;
import app.reminder.ActivityHelper;
import app.reminder.ReminderManager;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocaleContextWrapper;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MealmarkActivity extends Activity implements ActivityCallbacks,
		SnoozeDialogCallback {
	/**
	 * mealmarkContainer, the marker buttons, readingPill, readingEdit and mealIcon are looked up
	 * only when the marker layout is shown, so they stay null on the meal-type-only layout.
	 */
	LinearLayout mealmarkContainer, markerLayout, typeLayout;
	RelativeLayout readingPill;
	MealmarkEditText readingEdit;
	ImageView mealIcon, infoButton, closeButton;
	OnyxTextView headerText;
	RoundedButton fastingButton, beforeMealButton, afterMealButton;
	TextView breakfastView, lunchView, dinnerView, snackView,
			unitTextView, unitTextView2, continueButton, noMarkButton;
	/**
	 * Found only for manual readings (readingType below 0); any other path leaves it null, which
	 * is why the end of onCreate checks it before hiding it.
	 */
	CustomNumberKeypad keypad;

	/**
	 * Loaded in the marker branch of onCreate and swapped into mealIcon by updateMealIcon.
	 */
	Drawable preMealIcon, postMealIcon, fastingIcon;

	private UiMetrics screenMetrics;
	SharedPreferences prefs;
	private NativeBridge logger;

	/**
	 * buttonHeight is reassigned during onCreate, so the continue and no-mark buttons get whatever
	 * value it holds when their code runs.
	 */
	int buttonHeight, buttonWidth, mealTextWidth;
	/**
	 * Position of the reading in DataManager's events; it selects the record that finishWithResult
	 * saves, the meter record that writeMealMark targets and the one updateReceiver reads.
	 */
	private int readingIndex;
	/**
	 * readingType below 0 marks a manual reading whose value can be edited; 0 or more is a meter
	 * reading whose value is read-only. editType 2 together with a zero reading selects the
	 * meal-type-only layout.
	 */
	int editType, bgUnit, readingType, fastingCount;
	LocaleContextActivity mealmark;
	/**
	 * Holds readingRecord and mealmark together so getEventLevel can rate the reading for the pill
	 * colour; marker changes are pushed back into it with replaceItem.
	 */
	EventSet readingHolder;
	GlucoseRecord readingRecord;
	DataManager middleware;
	String unitLabel, unitSuffix;
	/**
	 * minReading is the "meterLO" setting, the lowest value a manual entry may have; maxReading is
	 * 33.3 for mmol/L or 600 for mg/dL and must be set before MealmarkEditFilter is built, because
	 * the filter copies it in its constructor.
	 */
	float maxReading, minReading;
	/**
	 * While editingLocked is true, chooseMealMarkType and chooseMealType ignore taps, so the
	 * marker cannot change while the reading is being typed.
	 */
	boolean noMarkPromptShown, editingLocked;

	public MealmarkActivity() {
		fastingCount = readingType = bgUnit = 0;
		noMarkPromptShown = editingLocked = false;
		minReading = maxReading = 0.0f;
	}

	/**
	 * Applies the selected value if different otherwise toggles the selection.
	 * 
	 * @param markType
	 *            the index of the selection
	 **/
	protected void chooseMealMarkType(int markType) {
		// The values 5 and 27 are passed unchanged to the logger as in every other call in this
		// class.
		logger.logMessage(
				5,
				"ANDROID",
				27,
				"SYNC :: MealMarkActivity :: chooseMealMarkType :: Meal Mark Type : "
						+ markType);

		if (!editingLocked) {
			// Any markType other than 3 or 1 maps to the after-meal button, so only 1, 2 and 3 are
			// meaningful here.
			RoundedButton selectedView = (markType == 3) ? fastingButton
					: ((markType == 1) ? beforeMealButton : afterMealButton);

			// A major index of 0 means no marker is chosen. Example: with before meal (1)
			// selected, tapping after meal (2) turns off the before-meal button, turns on the
			// after-meal one and stores 2; tapping after meal again turns it off and stores 0.
			if (mealmark.getMajorIndex() != 0) { // check previous
				if (mealmark.getMajorIndex() == markType) { // same type,
															// deselection
					selectedView.toggleSelected();
					mealmark.setMajorIndex(0);
				} else { // new type
					// If the stored index is not 1, 2 or 3 (such as the launch default), no
					// previous button is lit, so only the new one is toggled.
					RoundedButton prevView = null;
					if (mealmark.getMajorIndex() == 3)
						prevView = fastingButton;
					else if (mealmark.getMajorIndex() == 1)
						prevView = beforeMealButton;
					else if (mealmark.getMajorIndex() == 2)
						prevView = afterMealButton;
					if (prevView != null)
						prevView.toggleSelected();
					selectedView.toggleSelected();
					mealmark.setMajorIndex(markType);
				}
			} else { // fresh selection
				selectedView.toggleSelected();
				mealmark.setMajorIndex(markType);
			}

			// The icon, the EventSet copy and the pill colour are refreshed after every change,
			// because the reading level that picks the pill colour depends on the marker as well
			// as the value.
			updateMealIcon(mealmark.getMajorIndex());
			readingHolder.replaceItem(mealmark);
			updatePillBackground();
		}
	}

	/**
	 * Applies the selected value if different otherwise toggles the selection.
	 * 
	 * @param mealType
	 *            the index of the selection
	 **/
	@SuppressLint("NewApi")
	protected void chooseMealType(int mealType) {
		logger.logMessage(5, "ANDROID", 27,
				"SYNC :: MealMarkActivity :: chooseMealType :: Meal Type : "
						+ mealType);
		if (!editingLocked) {
			// Any mealType outside 1 to 3 maps to the snack view.
			TextView selectedView = (mealType == 1) ? breakfastView
					: ((mealType == 2) ? lunchView
							: ((mealType == 3) ? dinnerView : snackView));

			// Minor index 0 or 5 means no meal type is chosen. A selected view gets the white
			// rounded background; an unselected one gets the gray border, so switching types
			// restyles both the new and the previous view.
			if (mealmark.getMinorIndex() == 0 || mealmark.getMinorIndex() == 5) { // fresh
																					// type
																					// selection
				mealmark.setMinorIndex(mealType);
				selectedView
						.setTextColor(getResources()
								.getColor(
										R.color.mealmark_mealmarker_button_inactive_bg));
				selectedView.setBackground(getResources().getDrawable(
						R.drawable.editview_rounded_whitebg));
			} else {
				if (mealmark.getMinorIndex() != mealType) { // new type
					selectedView
							.setTextColor(getResources()
									.getColor(
											R.color.mealmark_mealmarker_button_inactive_bg));
					selectedView.setBackground(getResources().getDrawable(
							R.drawable.editview_rounded_whitebg));

					// Any previous minor index outside 1 to 3 restyles the snack view.
					TextView prevView = (mealmark.getMinorIndex() == 1) ? breakfastView
							: ((mealmark.getMinorIndex() == 2) ? lunchView
									: ((mealmark.getMinorIndex() == 3) ? dinnerView
											: snackView));

					prevView.setTextColor(getResources()
							.getColor(
									R.color.mealmark_mealmarker_button_active_bg));
					prevView.setBackground(getResources().getDrawable(
							R.drawable.editview_nobg_grayborder));
					mealmark.setMinorIndex(mealType);
				} else { // same type, deselection
					// Deselection stores 5, not 0, so later code treats the meal type as
					// explicitly cleared.
					mealmark.setMinorIndex(5);
					selectedView
							.setTextColor(getResources()
									.getColor(
											R.color.mealmark_mealmarker_button_active_bg));
					selectedView.setBackground(getResources().getDrawable(
							R.drawable.editview_nobg_grayborder));
				}
			}
		}
	}

	/**
	 * Applies the value to meal marker.
	 * 
	 * @param markType
	 *            the index of the selection
	 **/
	protected void applyMealMarkType(int markType) {
		// Unlike chooseMealMarkType, this ignores editingLocked and never toggles a marker off
		// when the same value arrives again; a markType outside 1 to 3 has no button. Example:
		// with after meal (2) lit, applying 0 turns the after-meal button off, lights nothing and
		// stores 0.
		RoundedButton selectedView = (markType == 3) ? fastingButton
				: ((markType == 1) ? beforeMealButton
						: ((markType == 2) ? afterMealButton : null));

		if (mealmark.getMajorIndex() != 0) { // check previous
			if (mealmark.getMajorIndex() != markType) { // new type
				RoundedButton prevView = null;
				if (mealmark.getMajorIndex() == 3)
					prevView = fastingButton;
				else if (mealmark.getMajorIndex() == 1)
					prevView = beforeMealButton;
				else if (mealmark.getMajorIndex() == 2)
					prevView = afterMealButton;
				if (prevView != null)
					prevView.toggleSelected();
				if (selectedView != null)
					selectedView.toggleSelected();
				mealmark.setMajorIndex(markType);
			}
		} else { // fresh selection
			if (selectedView != null)
				selectedView.toggleSelected();
			mealmark.setMajorIndex(markType);
		}

		updateMealIcon(mealmark.getMajorIndex());
		readingHolder.replaceItem(mealmark);
		updatePillBackground();
	}

	/**
	 * Normalizes the string containing decimal separator to standard forms
	 * 
	 * @param value
	 *            the string containing a numeric value
	 * @return standardized string
	 **/
	protected String normalizeDecimal(String value) {
		// Example: in a locale whose separator is a comma, "5,6" becomes "5.6", which
		// Float.parseFloat accepts; with a dot separator the text is unchanged.
		String separator = String.valueOf((new DecimalFormatSymbols(Locale
				.getDefault())).getDecimalSeparator());
		return (value.replace(separator, "."));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the system recreates this activity from saved state, the process exits instead of
		// rebuilding the screen.
		if (savedInstanceState != null) {
			savedInstanceState = null;
			System.exit(0);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mealmarkview);

		logger = DataManager.getInstance().getLogger();
		readingHolder = new EventSet();
		readingRecord = new GlucoseRecord();
		// The reading value, the mark type (default 7, meaning none passed), the reading type, the
		// event index, the fasting count and the edit type (default 1) all come from the launching
		// intent.
		readingRecord.setGlucose(getIntent().getFloatExtra("Reading value",
				0.0f));
		readingHolder.addItem(readingRecord);

		mealmark = new LocaleContextActivity();
		mealmark.setMajorIndex(getIntent().getIntExtra("MealmarkType", 7));
		readingHolder.addItem(mealmark);

		readingType = getIntent().getIntExtra("ReadingType", 0);
		readingIndex = getIntent().getIntExtra("index", 0);
		fastingCount = getIntent().getIntExtra("ReadingFastingCount", 0);
		editType = getIntent().getIntExtra("EditType", 1);

		middleware = DataManager.getInstance();

		screenMetrics = UiMetrics.getInstance(this);
		Typeface proximaTypeface = screenMetrics.proximaTypeface;
		Typeface lightTypeface = screenMetrics.lightTypeface;

		headerText = (OnyxTextView) findViewById(R.id.mealmarkingheader);
		infoButton = (ImageView) findViewById(R.id.mminfobtn);
		closeButton = (ImageView) findViewById(R.id.mmclosebtn);

		markerLayout = (LinearLayout) findViewById(R.id.mealMarkerLayout);
		typeLayout = (LinearLayout) findViewById(R.id.mealTypeLayout);
		// A zero reading opened with edit type 2 has no value to show, so only the meal-type list
		// appears; every other case gets the marker layout with the reading pill.
		if (readingRecord.getGlucose() == 0.0f
				&& editType == 2) {
			markerLayout.setVisibility(View.GONE);
			typeLayout.setVisibility(View.VISIBLE);
		} else {
			markerLayout.setVisibility(View.VISIBLE);
			typeLayout.setVisibility(View.GONE);
		}

		if (markerLayout.getVisibility() == View.VISIBLE) {
			headerText.setText(R.string.comm_mealmarkerbtn);
			mealmarkContainer = (LinearLayout) findViewById(R.id.mealmarkContainer);

			readingPill = (RelativeLayout) findViewById(R.id.wholereadingview);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readingPill
					.getLayoutParams();
			// The pill takes 68% of the screen width and 15% of its height; updateMealIcon sizes
			// the icon from the same 15%.
			params.width = (int) (screenMetrics.getScreenWidth() * 0.68);
			params.height = (int) (screenMetrics.getScreenHeight() * 0.15);
			readingPill.setLayoutParams(params);

			bgUnit = DataManager.getInstance().getSettingAsInt("bgunits");
			minReading = DataManager.getInstance().getSettingAsFloat("meterLO");
			logger.logMessage(5, "ANDROID", 27,
					"SYNC :: MealMarkActivity :: onCreate :: BG Unit : "
							+ bgUnit);
			if (bgUnit == 1) {
				maxReading = 33.3f;
				unitLabel = getResources().getString(R.string.comm_mmolunit);
				unitSuffix = getResources().getString(R.string.comm_lunit);
			} else {
				maxReading = 600.0f;
				unitLabel = getResources().getString(R.string.comm_mg);
				unitSuffix = getResources().getString(R.string.comm_dlunit);
			}
			// The rating is taken before any edits, from the launch value and the launch mark, and
			// picks the first pill background below.
			int readingLevel = middleware.getEventLevel(readingHolder);

			readingEdit = (MealmarkEditText) findViewById(R.id.mmreadingview);
			mealIcon = (ImageView) findViewById(R.id.mm_pill_mealicon);
			readingEdit.setTypeface(proximaTypeface);

			logger.logMessage(5, "ANDROID", 27,
					"SYNC :: MealMarkActivity :: onCreate :: BG Reading Type : "
							+ readingType);
			// Manual reading: the pill uses the "manual selected" backgrounds, where level 5 has
			// its own drawable, and the value is edited on the custom keypad.
			if (readingType < 0) {
				if (readingLevel == 0) {
					readingPill
							.setBackground(getResources()
									.getDrawable(
											R.drawable.bg_pill_low_manual_selected));
				} else if (readingLevel == 1) {
					readingPill
							.setBackground(getResources()
									.getDrawable(
											R.drawable.bg_pill_inrange_manual_selected));
				} else if (readingLevel == 2) {
					readingPill
							.setBackground(getResources()
									.getDrawable(
											R.drawable.bg_pill_high_manual_selected));
				} else if (readingLevel == 5) {
					readingPill
							.setBackground(getResources()
									.getDrawable(
											R.drawable.bg_pill_manual_init_selected));
				}

				// Locks the marker while the value is being typed; it is unlocked once a valid
				// value is committed.
				setEditingMode(true);

				AnalyticsProxy.sendEventWithProperties(this, "EditEntry",
						"EditEntry", "ValueAndMealMark");
				readingEdit.setEnabled(true);
				readingEdit.setFocusable(true);

				// render keypad
				keypad = (CustomNumberKeypad) findViewById(R.id.mealmark_keypad);
				// The keypad types into readingEdit through this input connection, and the system
				// soft keyboard is kept from showing on focus.
				InputConnection connection = readingEdit
						.onCreateInputConnection(new EditorInfo());
				keypad.setInputConnection(connection);
				keypad.setCancelButtonVisibility(View.GONE);
				keypad.setDeciSeparatorByGlucose(bgUnit);

				readingEdit.setShowSoftInputOnFocus(false);

				keypad.setVisibility(View.VISIBLE);

				readingEdit.setFilters(new InputFilter[] { new MealmarkEditFilter(
						bgUnit) });

				// A zero reading starts the field empty instead of showing a zero.
				String val = (readingRecord.getGlucose() != 0.0f) ? AppUtils
						.formatFloatOneDecimal(readingRecord.getGlucose(),
								bgUnit) : "";
				readingEdit.append(val);

				// show keypad OR set listener
				readingEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == readingEdit.getId()) {
							setEditingMode(true);
							if (keypad.getVisibility() != View.VISIBLE)
								keypad.setVisibility(View.VISIBLE);

							readingEdit.setCursorVisible(true);
							// Re-rates the reading because the value or the mark may have changed
							// since the pill was last drawn.
							int readingLevel = middleware
									.getEventLevel(readingHolder);

							if (readingLevel == 0) {
								readingPill
										.setBackground(getResources()
												.getDrawable(
														R.drawable.bg_pill_low_manual_selected));
							} else if (readingLevel == 1) {
								readingPill
										.setBackground(getResources()
												.getDrawable(
														R.drawable.bg_pill_inrange_manual_selected));
							} else if (readingLevel == 2) {
								readingPill
										.setBackground(getResources()
												.getDrawable(
														R.drawable.bg_pill_high_manual_selected));
							} else if (readingLevel == 5) {
								readingPill
										.setBackground(getResources()
												.getDrawable(
														R.drawable.bg_pill_manual_init_selected));
							}
						}
					}
				});
				// hide keypad
				readingEdit.setFinishEditListener(new EditCallback() {
					@Override
					public void onAction() {
						// Commits the typed value when editing finishes. An empty field cancels
						// the screen; a value below "meterLO" shows the range dialog and keeps the
						// keypad; any other value is stored in readingRecord and the pill is
						// recoloured.
						String newReading = normalizeDecimal(readingEdit
								.getText().toString());
						if (newReading.equals("")) {
							Intent returnIntent = new Intent();
							setResult(RESULT_CANCELED, returnIntent);
							finish();
							overridePendingTransition(0,
									R.anim.mealmark_out);
						} else {
							Float glucoseVal = Float.valueOf(Float
									.parseFloat(newReading));

							// a value below the minimum reading cannot be saved
							if (glucoseVal < minReading) {
								showRangeErrorDialog();

							} else {
								setEditingMode(false);
								readingEdit.setCursorVisible(false);
								keypad.setVisibility(View.GONE);
								readingRecord.setGlucose(Float
										.parseFloat(newReading));
								updatePillBackground();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										readingEdit.getWindowToken(), 0);
							}
						}
					}
				});
				// hide keypad
				readingEdit
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								// Same rules as the finish-edit callback for the Done key, except
								// that unparsable text also shows the range dialog. Returning true
								// after an error consumes the action, so the field stays in
								// editing.
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									String newReading = normalizeDecimal(readingEdit
											.getText().toString());
									Float newVal = null;
									if (newReading.equals("")) {
										Intent returnIntent = new Intent();
										setResult(RESULT_CANCELED, returnIntent);
										finish();
										overridePendingTransition(0,
												R.anim.mealmark_out);
										return false;
									} else {
										try {
											newVal = Float
													.parseFloat(newReading);
										} catch (NumberFormatException e) {
											showRangeErrorDialog();
											return true;
										}
									}
									if (newVal.floatValue() < minReading) {
										showRangeErrorDialog();
										return true;
									} else {
										setEditingMode(false);
										readingEdit.setCursorVisible(false);
										keypad.setVisibility(View.GONE);
										readingRecord.setGlucose(Float
												.parseFloat(newReading));
										updatePillBackground();
									}
								}
								return false;
							}
						});
			} else { // meter reading, not editable
				// Meter readings are read-only; level 5 has no background here, so the pill keeps
				// its layout default in that case.
				if (readingLevel == 0) {
					readingPill.setBackground(getResources().getDrawable(
							R.drawable.bg_pill_low));
				} else if (readingLevel == 1) {
					readingPill.setBackground(getResources().getDrawable(
							R.drawable.bg_pill_inrange));
				} else if (readingLevel == 2) {
					readingPill.setBackground(getResources().getDrawable(
							R.drawable.bg_pill_high));
				}

				readingEdit.setEnabled(false);
				readingEdit.setFocusable(false);
				String val = AppUtils.formatFloatOneDecimal(getIntent()
						.getFloatExtra("Reading value", 0.0f), bgUnit);
				readingEdit.setText(val);
			}

			unitTextView = (TextView) findViewById(R.id.mmunitTextView);
			unitTextView.setTypeface(lightTypeface);
			unitTextView2 = (TextView) findViewById(R.id.mmunitTextView2);
			unitTextView2.setTypeface(lightTypeface);
			Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
			unitTextView.setTypeface(typeface);
			unitTextView2.setTypeface(typeface);

			// The units setting is read again here; a value other than 0 or 1 leaves both unit
			// labels as the layout set them.
			int bgUnits = middleware.getSettingAsInt("bgunits");
			if (bgUnits == 0) {
				unitTextView.setText(getResources().getString(R.string.comm_mg));
				unitTextView2.setText(getResources().getString(
						R.string.comm_dlunit));
			} else if (bgUnits == 1) {
				unitTextView.setText(getResources().getString(
						R.string.comm_mmolunit));
				unitTextView2.setText(getResources().getString(
						R.string.comm_lunit));
			}

			// Marker buttons take 90% of the screen width and 8% of its height with a 3% top
			// margin; meal-type views take 42% of the width.
			buttonWidth = (int) (screenMetrics.screenWidth * 0.9);
			buttonHeight = (int) (screenMetrics.screenHeight * 0.08);
			int topPadding = (int) (screenMetrics.screenHeight * 0.03);
			mealTextWidth = (int) (screenMetrics.screenWidth * 0.42);

			fastingButton = (RoundedButton) findViewById(R.id.mmfastingbtn);
			LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) fastingButton
					.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.height = buttonHeight;
			buttonParams.topMargin = topPadding;
			fastingButton.setLayoutParams(buttonParams);
			fastingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealMarkType(3);
				}
			});

			beforeMealButton = (RoundedButton) findViewById(R.id.mmbeforemeal);
			buttonParams = (LinearLayout.LayoutParams) beforeMealButton
					.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.height = buttonHeight;
			buttonParams.topMargin = topPadding;
			beforeMealButton.setLayoutParams(buttonParams);
			beforeMealButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealMarkType(1);
				}
			});

			afterMealButton = (RoundedButton) findViewById(R.id.mmaftermeal);
			buttonParams = (LinearLayout.LayoutParams) afterMealButton
					.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.height = buttonHeight;
			buttonParams.topMargin = topPadding;
			afterMealButton.setLayoutParams(buttonParams);
			afterMealButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealMarkType(2);
				}
			});

			RelativeLayout brlnLayout = (RelativeLayout) findViewById(R.id.mmbrln);
			buttonParams = (LinearLayout.LayoutParams) brlnLayout
					.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.topMargin = (int) (screenMetrics.screenHeight * 0.03);
			brlnLayout.setLayoutParams(buttonParams);

			RelativeLayout dnsnLayout = (RelativeLayout) findViewById(R.id.mmdnsn);
			buttonParams = (LinearLayout.LayoutParams) dnsnLayout
					.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.topMargin = topPadding;
			dnsnLayout.setLayoutParams(buttonParams);

			// From here on, the meal-type views and the bottom buttons use 7.5% of the screen
			// height.
			buttonHeight = (int) (screenMetrics.screenHeight * 0.075);

			breakfastView = (TextView) findViewById(R.id.mmbreakfast);
			breakfastView.setWidth(mealTextWidth);
			breakfastView.setHeight(buttonHeight);
			breakfastView.setTypeface(lightTypeface);
			breakfastView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(1);
				}
			});

			lunchView = (TextView) findViewById(R.id.mmlunch);
			lunchView.setWidth(mealTextWidth);
			lunchView.setHeight(buttonHeight);
			lunchView.setTypeface(lightTypeface);
			lunchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(2);
				}
			});

			dinnerView = (TextView) findViewById(R.id.mmdinner);
			dinnerView.setWidth(mealTextWidth);
			dinnerView.setHeight(buttonHeight);
			dinnerView.setTypeface(lightTypeface);
			dinnerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(3);
				}
			});

			snackView = (TextView) findViewById(R.id.mmsnack);
			snackView.setWidth(mealTextWidth);
			snackView.setHeight(buttonHeight);
			snackView.setTypeface(lightTypeface);
			snackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(4);
				}
			});

			fastingIcon = getResources().getDrawable(R.drawable.fastingicon);
			preMealIcon = getResources().getDrawable(R.drawable.pre_apple_white);
			postMealIcon = getResources().getDrawable(R.drawable.post_apple_white);

			// The reading's timestamp selects two defaults: getDividerIndexAt gives a marker index
			// and getDayDividerIndex a meal type, and both return -1 when nothing matches.
			long readingTimeAndDate = getIntent().getLongExtra(
					"ReadingTimeAndDate", 0l);
			int dividerIndex = DataManager.getInstance().getDividerIndexAt(
					readingTimeAndDate);
			int mealType = DataManager.getInstance().getDayDividerIndex(
					readingTimeAndDate);

			// Mark type 7 means none was passed in, so the marker index from the timestamp is
			// used, and a -1 result becomes 0 (no marker).
			if (mealmark.getMajorIndex() == 7) {
				dividerIndex = (dividerIndex == -1) ? 0 : dividerIndex;
				mealmark.setMajorIndex(dividerIndex);
			}

			readingIndex = getIntent().getIntExtra("index", 0);
			updateMealIcon(mealmark.getMajorIndex());
			if (mealmark.getMajorIndex() == 3) {
				fastingButton.toggleSelected();
			} else if (mealmark.getMajorIndex() == 1) {
				beforeMealButton.toggleSelected();
			} else if (mealmark.getMajorIndex() == 2) {
				afterMealButton.toggleSelected();
			}

			// A "MealType" extra of 0 falls back to the timestamp's meal type; if that is -1 too,
			// 5 (none) is stored.
			int mmType = getIntent().getIntExtra("MealType", 0);
			if (mmType == 0) {
				if (mealType == -1) { // no meal type passed and none found
										// for the reading time
					mealType = 5;
					mealmark.setMinorIndex(mealType);
				}
			} else {
				mealType = mmType;
			}

			// chooseMealType does nothing while locked, so a manual reading, locked at the start
			// of this branch, is unlocked to apply the meal type and then locked again.
			if (mealType != 5 && mealType != 0) {
				setEditingMode(false);

				chooseMealType(mealType);

				if (readingType < 0)
					setEditingMode(true);
			} else {
				mealmark.setMinorIndex(mealType);
			}
		} else {
			headerText.setText(R.string.comm_mealtypebtn);

			buttonWidth = (int) (screenMetrics.screenWidth * 0.9);
			buttonHeight = (int) (screenMetrics.screenHeight * 0.075);
			mealTextWidth = (int) (screenMetrics.screenWidth * 0.42);

			breakfastView = (TextView) findViewById(R.id.mtbreakfast);
			breakfastView.setWidth(buttonWidth);
			breakfastView.setHeight(buttonHeight);
			breakfastView.setTypeface(lightTypeface);
			breakfastView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(1);
				}
			});

			lunchView = (TextView) findViewById(R.id.mtlunch);
			lunchView.setWidth(buttonWidth);
			lunchView.setHeight(buttonHeight);
			lunchView.setTypeface(lightTypeface);
			lunchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(2);
				}
			});

			dinnerView = (TextView) findViewById(R.id.mtdinner);
			dinnerView.setWidth(buttonWidth);
			dinnerView.setHeight(buttonHeight);
			dinnerView.setTypeface(lightTypeface);
			dinnerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(3);
				}
			});

			snackView = (TextView) findViewById(R.id.mtsnack);
			snackView.setWidth(buttonWidth);
			snackView.setHeight(buttonHeight);
			snackView.setTypeface(lightTypeface);
			snackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseMealType(4);
				}
			});

			// The meal-type-only layout never carries a marker.
			mealmark.setMajorIndex(0);

			long readingTimeAndDate = getIntent().getLongExtra(
					"ReadingTimeAndDate", 0l);
			int dayDivIndex = DataManager.getInstance().getDayDividerIndex(
					readingTimeAndDate);

			int mealType = getIntent().getIntExtra("MealType", 0);
			if (mealType == 0) {
				// Example: no "MealType" extra and a timestamp inside the lunch slot makes
				// dayDivIndex 2, so lunch is preselected; with no slot, 5 is stored and nothing is
				// highlighted.
				if (dayDivIndex == -1) { // no meal type passed and no
											// timeslot found
					mealType = 5;
					mealmark.setMinorIndex(mealType);
				} else { // no meal type passed, use the timeslot
					mealType = dayDivIndex;
				}
			}

			if (mealType != 5 && mealType != 0) {
				// The flag is set directly; setEditingMode would also dim mealmarkContainer, which
				// is looked up only in the marker branch.
				editingLocked = false;
				chooseMealType(mealType);
			} else {
				mealmark.setMinorIndex(mealType);
			}
		}

		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.mmbottombutton);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomLayout
				.getLayoutParams();
		params.width = buttonWidth;
		bottomLayout.setLayoutParams(params);

		continueButton = (TextView) findViewById(R.id.mmcontinuebtn);
		continueButton.setWidth(mealTextWidth);
		continueButton.setHeight(buttonHeight);
		continueButton.setTypeface(lightTypeface);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsProxy.sendEventWithProperties(
						getApplicationContext(), "EditEntry", "EditEntry",
						"MealMark > Save");

				// save new reading if enabled for manual entry
				if (readingType < 0) {
					if (markerLayout.getVisibility() == View.VISIBLE) {
						String newReading = normalizeDecimal(readingEdit
								.getText().toString());
						// The same checks as the edit listeners: an empty field cancels and a
						// value below "meterLO" shows the range dialog instead of finishing.
						if (newReading.equals("")) {
							Intent returnIntent = new Intent();
							setResult(RESULT_CANCELED, returnIntent);
							finish();
							overridePendingTransition(0,
									R.anim.mealmark_out);
						} else {
							float enteredValue = Float.parseFloat(newReading);
							if (enteredValue < minReading)
								showRangeErrorDialog();
							else
								finishWithReading(enteredValue);
						}
					} else {
						// The meal-type-only layout has no value field, so 0 is returned as the
						// reading.
						finishWithReading(0.0f);
					}
				} else {
					boolean result = DataManager.getInstance().getLogger()
							.writeMealMark(readingIndex,
									mealmark.getMajorIndex(), 
									mealmark.getMinorIndex());
					logger.logMessage(
							5,
							"ANDROID",
							27,
							"SYNC :: MealMarkActivity :: onCreate :: write Meal mark to Middleware : index : "
									+ readingIndex
									+ ",MMDetails :"
									+ mealmark.getMajorIndex()
									+ ", mmType : "
									+ mealmark.getMinorIndex());
					// If the write fails, a toast is shown and the activity finishes without
					// setting a result.
					if (result) {
						finishWithResult(true);
					} else {
						Toast.makeText(MealmarkActivity.this,
								"Meal marker not updated,\nPlease connect Meter",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsProxy.sendEventWithProperties(
						getApplicationContext(), "EditEntry", "EditEntry",
						"MealMarker > ToolTip");
				final Dialog alert = new Dialog(MealmarkActivity.this);
				alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				alert.setCancelable(false);

				AppLogger.debug("Tooltip","==================== reading type :========================= "+ readingType);
				// set alert info
				if(readingType < 0)
				{							
					alert.setContentView(R.layout.editview_manual_popup);						
					TextView editViewPopupOne = (TextView) alert.findViewById(R.id.instruction_info_One);
					String info;
					if(DataManager.getInstance().getSettingAsInt("bgunits") == 0)
					{
						String strUnit = getResources().getString(R.string.comm_mg) + "/" + getString(R.string.comm_dlunit);
						info = String.format(getResources().getString(R.string.tooltipmanualentrytxt1),
								DataManager.getInstance().getSettingAsInt("meterLO"),
								"" + strUnit,
								600,
								"" + strUnit);
					}
					else
					{
						String strUnit = getResources().getString(R.string.comm_mmolunit) + "/" + getString(R.string.comm_lunit);
						info = String.format(getResources().getString(R.string.tooltipmanualentrytxt1),
								DataManager.getInstance().getSettingAsFloat("meterLO"),
								"" + strUnit,
								33.3f,
								"" + strUnit);
					}

					editViewPopupOne.setText(info);
					}else{								
						alert.setContentView(R.layout.mminfopopup);						
						}
				alert.setTitle(null);

				// Close button listener
				ImageView mmClose = (ImageView) alert
						.findViewById(R.id.mmcloseicon);
				mmClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});

				alert.show();
			}
		});

		noMarkButton = (TextView) findViewById(R.id.mmnomarkbtn);
		noMarkButton.setWidth(mealTextWidth);
		noMarkButton.setHeight(buttonHeight);
		noMarkButton.setTypeface(lightTypeface);
		noMarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsProxy.sendEventWithProperties(
						getApplicationContext(), "EditEntry", "EditEntry",
						"MealMarker > NoMark");
				// Once the user has ticked "don't show again" (stored by setNoMarkPopupShown), the
				// mark is cleared right away; otherwise the confirmation popup comes first.
				if (DataManager.getInstance().getLogger()
						.getAppSetting("setMMPNoMarkPopupStatus"))
					finishWithResult(false);
				else
					showNoMarkPopup();
				logger.logMessage(
						5,
						"ANDROID",
						27,
						"SYNC :: MealMarkActivity :: onCreate :: No Meal Mark Button Clicked :: AppSetting Status "
								+ logger.getAppSetting("setMMPNoMarkPopupStatus"));
			}
		});

		// back arrow
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				overridePendingTransition(0, R.anim.mealmark_out);
			}
		});

		// get 'no mark popup shown status' from app prefs
		prefs = getSharedPreferences("Onyx_Pref", MODE_PRIVATE);
		noMarkPromptShown = prefs.getBoolean("noMarkPrompt", false);

		// Opened with edit type 2 on the marker layout, the screen starts unlocked with the keypad
		// hidden, so the user can change the marker first.
		if (editType == 2)
			if (markerLayout.getVisibility() == View.VISIBLE) {
				setEditingMode(false);
				readingEdit.setCursorVisible(false);
				if (keypad != null)
					keypad.setVisibility(View.GONE);
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The receiver is registered in onResume and unregistered here, so marker updates are
		// applied only while the screen is in the foreground.
		super.onPause();
		ActivityHelper.onActivityPaused();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.onActivityResumed();
		// Points the reminder manager at this activity so its dialogs appear over this screen.
		ReminderManager.getInstance(this).setContext(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				new IntentFilter("updateui"));
	}

	/**
	 * Finishes with the chosen meal mark, or with no mark when markAction is
	 * false, and saves the stored meal mark record if it changed.
	 * 
	 * @param markAction
	 *            true to return the chosen meal mark
	 **/
	protected void finishWithResult(boolean markAction) {
		Intent returnIntent = new Intent();
		// 5 stands for no meal type in both indices until a branch below overwrites them.
		int mmDetailIndex = 5, mmTypeIndex = 5;
		if (markAction) {
			mmDetailIndex = mealmark.getMajorIndex();
			mmTypeIndex = mealmark.getMinorIndex();
			returnIntent.putExtra("MealmarkType", mealmark.getMajorIndex());
			returnIntent.putExtra("MealType", mealmark.getMinorIndex());
			setResult(RESULT_OK, returnIntent);
		} else {
			// Only meter readings (type 0 or more, as for Continue) have the cleared mark (0, 5)
			// written to the meter. Manual entries have it only returned in the intent.
			if(readingType>=0)
			{
				DataManager.getInstance().getLogger().writeMealMark(readingIndex,0,5);
			}
			returnIntent.putExtra("MealmarkType", 0);
			mmDetailIndex = 0;
			returnIntent.putExtra("MealType", 5);
			float reading = 0.0f;
			// The reading field exists only on the marker layout. Elsewhere, or while the field of
			// a new manual reading is still empty, the reading returned is 0.
			if (markerLayout.getVisibility() == View.VISIBLE && readingEdit.length() > 0)
				reading = Float.parseFloat(normalizeDecimal(readingEdit.getText()
						.toString()));
			returnIntent.putExtra("Reading value", reading);
			setResult(RESULT_OK, returnIntent);
		}

		// The stored event's mark (item 3, 0) gets the same indices; only if that changes it is
		// the record rebuilt and sent with "save-record". Example: clearing the mark sets (0, 5),
		// and an event already at (0, 5) is left unsaved.
		EventSet event = DataManager.getInstance().getEvent(readingIndex);
		if (event != null) {
			LocaleContextActivity mm = (LocaleContextActivity) event
					.getItem(3, 0);
			if (mm != null) {
				mm.setIndices(mmDetailIndex, mmTypeIndex);
				if (mm.isModified()) {
					String recordString = event
							.buildRecordString(3);
					DataManager.getInstance().getLogger()
							.writeToFramework("save-record", recordString);
				}
			}
		}
		finish();
		overridePendingTransition(0, R.anim.mealmark_out);
	}

	/**
	 * Finishes and returns the chosen meal mark together with the reading
	 * entered by the user.
	 * 
	 * @param reading
	 *            the new value
	 **/
	protected void finishWithReading(float reading) {
		Intent returnIntent = new Intent();

		returnIntent.putExtra("MealmarkType", mealmark.getMajorIndex());
		returnIntent.putExtra("MealType", mealmark.getMinorIndex());
		returnIntent.putExtra("Reading value", reading);
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(0, R.anim.mealmark_out);
	}

	/**
	 * Shows the snooze prompt through the reminder manager.
	 **/
	@Override
	public void showSnoozePromptDialog(int reminderId, String currentDate,
			String snoozeDate, boolean isOnlyModified) {
		ReminderManager.getInstance(this).showSnoozePromptDialog(reminderId,
				currentDate, snoozeDate, isOnlyModified);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the stored mark for this reading and applies only its marker index. The marker
			// buttons and icon exist only on the marker layout, hence the visibility check.
			LocaleContextActivity mm = (LocaleContextActivity) middleware
					.getEventDetail(readingIndex, 3,
							0);
			if (mm != null && markerLayout.getVisibility() == View.VISIBLE)
				applyMealMarkType(mm.getMajorIndex());
		}
	};

	/**
	 * Locks or unlocks the meal selection and dims the header and the meal
	 * mark container while locked.
	 * 
	 * @param locked
	 *            the flag which locks the UI
	 **/
	protected void setEditingMode(boolean locked) {
		editingLocked = locked;
		// The header and marker container are dimmed to half opacity while locked.
		float alpha = (locked) ? 0.5f : 1.0f;
		headerText.setAlpha(alpha);
		mealmarkContainer.setAlpha(alpha);
	}

	/**
	 * Updates the icon specific to the meal for marked value while editing.
	 * 
	 * @param mealMarkIndex
	 *            the index specifying the meal type
	 **/
	protected void updateMealIcon(int mealMarkIndex) {
		// The icon height is 40% of the pill height (15% of the screen), so 6% of the screen
		// height. Example: a 2000 px screen gives 120 px; fasting is 18 * 120 / 20 = 108 px wide,
		// after meal 13 * 120 / 20 = 78 px. Multiplying before dividing keeps the integer result
		// from truncating early.
		int logoHeight = (int) (screenMetrics.getScreenHeight() * 0.15 * 0.4);
		// icon width in twentieths of the icon height
		int logoWidth;
		if (mealMarkIndex == 3) {
			mealIcon.setImageDrawable(fastingIcon);
			logoWidth = 18;
		} else if (mealMarkIndex == 1) {
			mealIcon.setImageDrawable(preMealIcon);
			logoWidth = 16;
		} else if (mealMarkIndex == 2) {
			mealIcon.setImageDrawable(postMealIcon);
			logoWidth = 13;
		} else {
			mealIcon.setImageDrawable(null);
			logoWidth = 20;
		}

		RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) mealIcon
				.getLayoutParams();
		iconParams.width = logoWidth * logoHeight / 20;
		iconParams.height = logoHeight;
		mealIcon.setLayoutParams(iconParams);
	}

	/**
	 * Updates the background of the reading pill for the current reading
	 * level.
	 **/
	private void updatePillBackground() {
		// The same level-to-background mapping as onCreate; level 5 has a drawable only for manual
		// readings.
		int newReadingState = middleware.getEventLevel(readingHolder);

		if (readingType < 0) {
			if (newReadingState == 0) {
				readingPill
						.setBackground(getResources()
								.getDrawable(
										R.drawable.bg_pill_low_manual_selected));
			} else if (newReadingState == 1) {
				readingPill
						.setBackground(getResources()
								.getDrawable(
										R.drawable.bg_pill_inrange_manual_selected));
			} else if (newReadingState == 2) {
				readingPill
						.setBackground(getResources()
								.getDrawable(
										R.drawable.bg_pill_high_manual_selected));
			} else if (newReadingState == 5) {
				readingPill
						.setBackground(getResources()
								.getDrawable(
										R.drawable.bg_pill_manual_init_selected));
			}
		} else {
			if (newReadingState == 0)
				readingPill.setBackground(getResources().getDrawable(
						R.drawable.bg_pill_low));
			else if (newReadingState == 1)
				readingPill.setBackground(getResources().getDrawable(
						R.drawable.bg_pill_inrange));
			else if (newReadingState == 2)
				readingPill.setBackground(getResources().getDrawable(
						R.drawable.bg_pill_high));
		}
	}

	/**
	 * Shows a dialog telling the user that the entered reading is outside the
	 * allowed range.
	 **/
	protected void showRangeErrorDialog() {
		final Dialog dialogNoMealMark = new Dialog(this);
		dialogNoMealMark.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogNoMealMark.setContentView(R.layout.dialog);
		dialogNoMealMark.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialogNoMealMark.setCancelable(false);

		TextView title = (TextView) dialogNoMealMark
				.findViewById(R.id.txt_title);
		TextView messageContent = (TextView) dialogNoMealMark
				.findViewById(R.id.txt_msg);
		title.setText(getResources().getString(
				R.string.editviewmanualmealvaluerangehdr));
		// The limits in the message match maxReading (600 or 33.3), and the lower limit is
		// "meterLO" read as an int for mg/dL or a float for mmol/L.
		UiMetrics screenMetrics = UiMetrics.getInstance(this);
		Typeface lightTypeface = screenMetrics.lightTypeface;
		title.setTypeface(lightTypeface, Typeface.BOLD);
		messageContent.setTypeface(lightTypeface);
		String message;
		if (DataManager.getInstance().getSettingAsInt("bgunits") == 0) {
			String strUnit = getResources().getString(R.string.comm_mg)
					+ "/" + getString(R.string.comm_dlunit);
			message = String
					.format(getResources().getString(
							R.string.editviewmanualmealvaluerangetxt),
							DataManager.getInstance()
									.getSettingAsInt("meterLO"),
							600,
							"" + strUnit);
		} else {
			String strUnit = getResources().getString(R.string.comm_mmolunit) + "/" + getString(R.string.comm_lunit);
			message = String
					.format(getResources().getString(
											R.string.editviewmanualmealvaluerangetxt),
									DataManager.getInstance().getSettingAsFloat("meterLO"),
									33.3f,
							"" + strUnit);
		}
		messageContent.setText(message);

		Button btn_yes = (Button) dialogNoMealMark.findViewById(R.id.btn_yes);
		btn_yes.setText(getResources().getString(android.R.string.ok));
		btn_yes.setTypeface(lightTypeface);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keypad is shown again so the user can correct the value. keypad is set only
				// for manual readings, and only manual-entry paths open this dialog.
				keypad.setVisibility(View.VISIBLE);
				dialogNoMealMark.dismiss();
			}
		});

		Button btn_no = (Button) dialogNoMealMark.findViewById(R.id.btn_no);
		btn_no.setVisibility(View.GONE);
		View btnline = dialogNoMealMark.findViewById(R.id.btnline);
		btnline.setVisibility(View.GONE);
		dialogNoMealMark.show();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		Context localizedContext = newBase;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String language = AppUtils.getLanguageCode(newBase);
			// Only the language part of the code is kept; for example "fr_CA" becomes "fr". Before
			// API 24 the base context is used unchanged.
			language = language.split("_")[0];
			localizedContext = LocaleContextWrapper.createLocalizedContext(
					newBase, language.toString());
		}
		super.attachBaseContext(localizedContext);
	}

	/**
	 * Sets application preferences after user chooses to not to show the
	 * warning dialog again.
	 */
	private void setNoMarkPopupShown() {
		// The stored "1" is what the no-mark button checks through getAppSetting to skip the popup
		// next time.
		DataManager.getInstance().getLogger()
				.setAppSetting("setMMPNoMarkPopupStatus", Integer.toString(1));
	}

	/**
	 * Show dialog with warning to user while no meal marker is being
	 * selected.
	 **/
	private void showNoMarkPopup() {
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.onyx_mealprompt_small_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);

		TextView question1 = (TextView) dialog.findViewById(R.id.question1);
		TextView question2 = (TextView) dialog.findViewById(R.id.question2);
		question1.setTypeface(UiMetrics.getInstance(this).mediumTypeface);
		question2.setTypeface(UiMetrics.getInstance(this).mediumTypeface);

		// set "don't prompt" check
		final RelativeLayout dontshow_content = (RelativeLayout) dialog
				.findViewById(R.id.dontshow_content);
		final ImageView dontshow_checkmark = (ImageView) dialog
				.findViewById(R.id.dontshow_checkmark);
		final ImageView unchecked_dontshow = (ImageView) dialog
				.findViewById(R.id.dontshow);

		// OK stores the preference only if the checkmark is showing, then clears the mark through
		// finishWithResult(false); cancel just closes the dialog and leaves the screen open.
		Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
		btn_ok.setTypeface(UiMetrics.getInstance(this).mediumTypeface);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save pref and close
				dialog.dismiss();
				if (dontshow_checkmark.getVisibility() != View.GONE)
					setNoMarkPopupShown();
				finishWithResult(false);
			}
		});

		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btn_cancel
				.setTypeface(UiMetrics.getInstance(this).mediumTypeface);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dontshow_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox is two image views shown in turn: GONE becomes VISIBLE and VISIBLE
				// becomes GONE; any other state shows the checkmark.
				int no_meal_dialog_state = dontshow_checkmark.getVisibility();
				if (no_meal_dialog_state == View.GONE) {
					dontshow_checkmark.setVisibility(View.VISIBLE);
					unchecked_dontshow.setVisibility(View.GONE);
				} else if (no_meal_dialog_state == View.VISIBLE) {
					unchecked_dontshow.setVisibility(View.VISIBLE);
					dontshow_checkmark.setVisibility(View.GONE);
				} else {
					dontshow_checkmark.setVisibility(View.VISIBLE);
				}
			}
		});

		dialog.show();
	}

	/**
	 * Checks each edit against the whole text it would produce. mmol/L allows up to two digits (no
	 * leading zero on two) with at most one decimal digit; mg/dL allows one to three digits
	 * without a leading zero. The value may not exceed maxValue, and an empty field is allowed.
	 */
	public class MealmarkEditFilter implements InputFilter {
		int unitType;
		float maxValue;
		char decimalSeparator;
		Pattern numberPattern;

		public MealmarkEditFilter(int unit) {
			unitType = unit;
			maxValue = maxReading;
			decimalSeparator = (new DecimalFormatSymbols(Locale.getDefault()))
					.getDecimalSeparator();
			// Both the dot and the locale separator are accepted as the decimal mark; when the
			// locale already uses a dot, the alternative collapses to the dot forms.
			String dot = "(\\.|\\.[0-9]|\\" + decimalSeparator + "|\\"
					+ decimalSeparator + "[0-9])";
			if ((new DecimalFormatSymbols(Locale.getDefault()))
					.getDecimalSeparator() == '.')
				dot = "(\\.|\\.[0-9])";
			String pattern = "";
			if (unitType == 1)
				pattern = "^(([0-9]|([1-9][0-9]))?" + dot + "?)$";
			else
				pattern = "^([1-9][0-9]{0,2}|)$";
			numberPattern = Pattern.compile(pattern);
		}

		private boolean isAtMost(float max, float v) {
			return (v <= max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			String value = dest.toString();

			StringBuffer builder = new StringBuffer(value);

			// Text of more than one character replaces the selected range. A trailing separator is
			// dropped when the field already has one, and a trailing dot is dropped for mg/dL,
			// which has no decimals.
			if (source.length() > 1) { // auto generated events by IME
				if ((source.toString().endsWith(".") && value.toString()
						.contains("."))
						|| (source.toString().endsWith(",") && value.toString()
								.contains(",")))
					source = source.subSequence(0, source.length() - 1);
				else if (unitType == 0
						&& source.toString().endsWith("."))
					source = source.subSequence(0, source.length() - 1);

				builder.replace(dstart, dend, source.toString());
			} else
				builder.insert(dstart, source.toString());

			// check if backspace was pressed
			if (source.equals("") && builder.toString().length() > 0) {
				builder.replace(dstart, dend, "");
			}

			Matcher matcher = numberPattern.matcher(builder.toString());

			if (matcher.matches()) {
				// handle IME auto appended decimal point
				if (source.toString().equals(".")) {
					return decimalSeparator + "";
				}
				try {
					// parse and test if max value is reached
					float newReading = Float.parseFloat(builder.toString()
							.replace(decimalSeparator + "", "."));
                    if (isAtMost(maxValue, newReading))
							return source;
				} catch (NumberFormatException nfe) {
					AppLogger.warn("MealmarkActivity", "filter::" + dest);
				}
			}
			return "";
		}

	}
}
