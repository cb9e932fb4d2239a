/*
 * Edits one glucose reading event. The event is either a copy of a stored event chosen by the
 * "index" extra, or a new manual reading when the "EventType" extra is 10 and no event exists at
 * that index. The working copy sits in the static currentEvent. The bubble view sections, the
 * results of the mealmark, section and crop screens, updateReceiver and the static helpers all
 * read or change it, and the event is handed to the data manager only in saveAndFinish. That
 * method writes each modified record type to the framework and returns the index, event type and
 * modified map. Manual readings get a date/time picker built in code, whose calendar is copied
 * into the event when editing ends. A bottom banner starts a countdown reminder whose duration,
 * start time and event ID are kept in shared preferences, so onCreate and onResume can resume it
 * after the screen is rebuilt.
 */
package com.soltetix.contour.editview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.ConfirmDialog;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.CarbRecord;
import app.model.DeleteRowManager;
import app.model.EventSet;
import app.model.ExerciseEntry;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.NativeBridge;
import app.model.NoteRecord;
import app.model.PersistentRecord;
import app.model.ReadingEntry;
import app.model.SnoozeDialogCallback;
import app.model.TextRecord;
import app.model.UnitValueRecord;
import app.reminder.ActivityHelper;
import app.reminder.ReminderManager;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocaleContextWrapper;
import app.util.PermissionHelper;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import middleware.Middleware;

/**
 * Edit screen for one event; it handles the six record buttons through onClick, the snooze prompt
 * callback and permission results, and onCreate registers it as the data manager's settings
 * listener.
 */
public class EditviewActivity extends Activity implements ActivityCallbacks,
		View.OnClickListener, SnoozeDialogCallback,
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Static so that the static methods setLocation, stopCurrentReminders and onNewerEventAdded
	 * can reach the screen's bubble view. Each onCreate overwrites it, so it refers to the most
	 * recently created screen.
	 */
	private static BubbleView bubbleView;
	/**
	 * Countdown shown in the bottom banner. startReminderTimer cancels any earlier one before it
	 * starts a new one, so only the latest countdown keeps ticking.
	 */
	private static CountDownTimer reminderTimer;
	/**
	 * Working copy of the edited event, shared through getEventSet, getCurrentEvent and the static
	 * helpers; onCreate and updateReceiver replace it.
	 */
	private static EventSet currentEvent;
	/**
	 * Set on every tick and cleared on finish, on cancel and by the close dialog, so it is true
	 * only while a countdown is ticking.
	 */
	private static boolean reminderRunning;
	/**
	 * Stop request polled by the timer: stopCurrentReminders sets it, and the next tick (at most a
	 * second later) cancels the timer, clears the stored reminder and resets the flag.
	 */
	private static boolean reminderCancelled;

	private Context appContext;
	private UiMetrics styleHelper;
	private boolean userMajor;
	private DataManager dataManager;

	/**
	 * Position of the event in the data manager's list; for a new reading saveAndFinish replaces
	 * it with the index returned by addEvent.
	 */
	private int index;
	/**
	 * How the screen was opened: 10 is a new manual reading, 11 may auto-open the mealmark screen,
	 * and 4, 5, 6, 7, 9 and 13 open a record section; saveAndFinish may report it as 2.
	 */
	private int eventType;
	private RelativeLayout pillView;
	/**
	 * Last level from getEventLevel, used by setPillValue to choose the pill background.
	 */
	private int pillCategory;

	private TextView cancelTextView;
	private TextView titleTextView;
	private TextView doneTextView;

	private LinearLayout timeContentSmall;
	private TextView timeTextView;
	private TextView ampmTextView;
	private TextView dateTextView;

	private View smallPillView;
	private RelativeLayout pillViewBig;

	private ImageView smallPillIcon;
	private ImageView timesyncIcon;

	private OnyxTextView smallReadingText;
	private LinearLayout smallUnitLayout;
	private OnyxTextView smallLowHighText;
	private ImageView smallLockIcon;

	private LinearLayout timeDateContent;
	private TextView timeBigPill;
	private TextView ampmBigPill;
	private TextView dateBigPill;

	private View bigPillView;
	private ImageView bigPillIcon;
	private ImageView timesyncIcon2;

	private OnyxTextView bigReadingText;
	/**
	 * Value shown on the pill; setPillValue reloads it from the glucose item, and confirmSave and
	 * saveAndFinish compare it with originalReading.
	 */
	private float readingValue;
	/**
	 * Glucose value when the screen opened; it stays 0 when the event had no glucose item.
	 */
	private float originalReading;
	private LinearLayout bigUnitLayout;
	private OnyxTextView bigLowHighText;
	private ImageView bigLockIcon;

	private NotchView notchView;

	private ImageView photoButton;
	private ImageView notesButton;
	private ImageView activityButton;
	private ImageView foodButton;
	private ImageView medsButton;
	private ImageView locationButton;

	private TextView centralNoteView;

	/**
	 * Tag values of the first four record buttons; medication and location use the literals 5 and
	 * 6. onClick parses the tag back into the tab index.
	 */
	private final int typeOne = 1;
	private final int typeTwo = 2;
	private final int typeThree = 3;
	private final int typeFour = 4;

	/**
	 * Tab index of the open record section (0 when none is open) and the button that opened it,
	 * used to restore that button's image when another tab is chosen.
	 */
	private int selectedItem = 0;
	private View selectedView = null;

	private LinearLayout bottomPicker;
	protected LinearLayout pickerContainer;
	protected LinearLayout pickerRow;
	protected NumberPicker datePicker;
	protected NumberPicker hourPicker;
	protected NumberPicker minutePicker;
	protected NumberPicker ampmPicker;
	private TextView pickerCancelText;

	/**
	 * The picker panel is 40% of the screen height, and both slide animations move it by exactly
	 * that distance.
	 */
	int pickerHeight;
	int screenHeight;
	TranslateAnimation slideInAnimation;
	TranslateAnimation slideOutAnimation;

	/**
	 * bigPillShown tells which pill is on screen, and dateEditing is true while the picker is
	 * open. manualEntry is false for a new reading until a nonzero value comes back from the
	 * mealmark screen. pillToggled is true while a record section is open over the pill.
	 */
	private boolean bigPillShown = false;
	private boolean dateEditing = false;
	private boolean manualEntry = true;
	private boolean pillToggled = false;
	/**
	 * Date wheel position captured when the picker opens; finishDateEdit(false) puts it back.
	 */
	int savedDateIndex = 0;
	/**
	 * Wheel position of the event's own date, set by initPickers and used as the wheel's first
	 * value.
	 */
	int defaultDateIndex = 0;
	/**
	 * Picker time captured when the picker opens; cancelling restores it.
	 */
	Date savedDate;
	/**
	 * Time being edited on the wheels; only setNewDateToEventSet copies it into the event.
	 */
	Calendar pickerCalendar;
	/**
	 * Event time when the screen opened, used by saveAndFinish to detect a moved time and by
	 * isDateChanged to detect a moved day.
	 */
	long originalTimestamp;
	/**
	 * fastingCount is the number of fasting readings on the event's day; fastingPending makes
	 * openMealmarkActivity send 0 instead.
	 */
	int fastingCount = 0;
	boolean fastingPending = false;
	/**
	 * False only for a new manual reading until its first date is confirmed; while false, Cancel
	 * finishes without checking for changes and the picker has no Cancel of its own.
	 */
	boolean canCancelDirectly = true;

	/**
	 * Two parallel 200-entry date label arrays (full and abbreviated), and hour, minute and AM/PM
	 * labels indexed directly by Calendar field values.
	 */
	String[] dateLabels;
	String[] shortDateLabels;
	String[] hourLabels12;
	String[] minuteLabels;
	String[] amPmLabels;
	String[] hourLabels24;

	/**
	 * File name of the photo being cropped, set by launchImageCrop and read when the crop result
	 * (request 300) arrives.
	 */
	private String photoFileName;

	private LinearLayout bottomReminderLayout;
	private TextView fifteenMinReminder;
	private TextView thirtyMinReminder;
	private TextView oneHourReminder;
	private TextView twoHourReminder;

	/**
	 * Stores the running reminder as COUNTER (duration in ms), startTime (ms) and eventID; a
	 * COUNTER of 0 or an empty eventID means no reminder is stored.
	 */
	private SharedPreferences reminderPrefs;
	SharedPreferences onyxPrefs;
	/**
	 * Mealmark item (type 3) of the event; it can be null, and it is created when the mealmark
	 * screen returns.
	 */
	LocaleContextActivity mealmark;
	private ConfirmDialog alertHelper;
	/**
	 * Created and registered once in onResume, unregistered in onDestroy.
	 */
	public SimpleDialogReceiver simpleDialogReceiver;

	/**
	 * Major and minor mealmark indices read when an existing event is opened.
	 */
	private int mealmarkType;
	private int mealType;

	protected String breakfastLabel;
	protected String lunchLabel;
	protected String dinnerLabel;
	protected String snackLabel;

	/**
	 * Record types whose items changed, in item order, returned with the result under "modified".
	 */
	private HashMap<Integer, Boolean> modifiedTypes;

	private NativeBridge logger;

	@Override
	protected void attachBaseContext(Context base) {
		// From Build.VERSION_CODES.N on, the base context is wrapped with the app language before
		// the activity uses it. Only the part before "_" is passed, so a code such as pt_BR
		// becomes pt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String mLang = AppUtils.getLanguageCode(base);
			mLang = mLang.split("_")[0];
			base = LocaleContextWrapper.createLocalizedContext(base, mLang);
		}
		super.attachBaseContext(base);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A restored instance ends the whole process instead of rebuilding the screen from the
		// saved bundle.
		if (savedInstanceState != null) {
			savedInstanceState = null;
			System.exit(0);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_editview);
		logger = DataManager.getInstance().getLogger();
		// userMajor picks the record button layout below: six buttons, or five with location
		// hidden.
		userMajor = logger.isUserMajor();

		cancelTextView = (TextView) findViewById(R.id.cancelTextView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		doneTextView = (TextView) findViewById(R.id.doneTextView);
		pillView = (RelativeLayout) findViewById(R.id.pillView);
		timeContentSmall = (LinearLayout) findViewById(R.id.timeContentSmall);
		timeTextView = (TextView) findViewById(R.id.timeTextView);
		ampmTextView = (TextView) findViewById(R.id.ampmTextView);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		smallPillView = findViewById(R.id.pill_editview);
		smallPillIcon = (ImageView) smallPillView
				.findViewById(R.id.ic_meal);
		timesyncIcon = (ImageView) findViewById(R.id.timesyncIcon);
		smallReadingText = (OnyxTextView) smallPillView
				.findViewById(R.id.reading);
		smallUnitLayout = (LinearLayout) smallPillView
				.findViewById(R.id.unit);
		smallLowHighText = (OnyxTextView) smallPillView
				.findViewById(R.id.low_high_text);
		smallLockIcon = (ImageView) smallPillView
				.findViewById(R.id.lockImg);
		pillViewBig = (RelativeLayout) findViewById(R.id.pillViewBig);
		timeDateContent = (LinearLayout) findViewById(R.id.timedatecontent);
		timeBigPill = (TextView) findViewById(R.id.timeBigPill);
		ampmBigPill = (TextView) findViewById(R.id.ampmBigPill);
		dateBigPill = (TextView) findViewById(R.id.dateBigPillTextView);
		bigPillView = findViewById(R.id.editviewpill);
		bigPillIcon = (ImageView) bigPillView.findViewById(R.id.icon_meal);
		timesyncIcon2 = (ImageView) findViewById(R.id.timesyncIconBigPill);
		bigReadingText = (OnyxTextView) bigPillView
				.findViewById(R.id.readingValue);
		bigUnitLayout = (LinearLayout) bigPillView
				.findViewById(R.id.unit);
		bigLowHighText = (OnyxTextView) bigPillView
				.findViewById(R.id.low_high_text);
		bigLockIcon = (ImageView) bigPillView.findViewById(R.id.lockImg);
		bubbleView = (BubbleView) findViewById(R.id.bubbleView);
		notchView = (NotchView) findViewById(R.id.notchView);
		notchView.setTextView((NotchTextView) findViewById(R.id.notchTextView));

		photoButton = (ImageView) findViewById(R.id.photoImageView);
		notesButton = (ImageView) findViewById(R.id.notesImageView);
		activityButton = (ImageView) findViewById(R.id.activityImageView);

		foodButton = (ImageView) findViewById(R.id.foodImageView);
		medsButton = (ImageView) findViewById(R.id.medsImageView);
		locationButton = (ImageView) findViewById(R.id.locationImageView);

		centralNoteView = (TextView) findViewById(R.id.centralNoteView);
		styleHelper = UiMetrics.getInstance(this);

		appContext = this;

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoButton
				.getLayoutParams();

		int size;
		int margin;
		// With userMajor the buttons are 15% of the screen width in both directions and all six
		// show. Otherwise they are 19% and location is hidden, with a side margin of one density
		// unit. For example, a 1080 px wide screen gives 162 px against 205 px.
		if (userMajor) {
			size = (int) (styleHelper.getScreenWidth() * 0.15);
			margin = (int) (styleHelper.getScreenWidth() * 0.15);
		} else {
			size = (int) (styleHelper.getScreenWidth() * 0.19);
			locationButton.setVisibility(View.GONE);
			params.setMargins(
					(int) getResources().getDisplayMetrics().density, 0,
					(int) getResources().getDisplayMetrics().density, 0);
			margin = size;
		}
		// One params object is shared by every button, so the same width and height apply to each
		// of them.
		params.width = margin;
		params.height = size;
		photoButton.setLayoutParams(params);
		notesButton.setLayoutParams(params);
		activityButton.setLayoutParams(params);
		foodButton.setLayoutParams(params);
		medsButton.setLayoutParams(params);
		if (userMajor) {
			locationButton.setLayoutParams(params);
		} else {
			// Without userMajor each button gets an inner padding of two density units on every
			// side.
			int padding = (int) (getResources().getDisplayMetrics().density * 2);
			photoButton.setPadding(padding, padding, padding, padding);
			notesButton.setPadding(padding, padding, padding, padding);
			activityButton.setPadding(padding, padding, padding, padding);
			foodButton.setPadding(padding, padding, padding, padding);
			medsButton.setPadding(padding, padding, padding, padding);
		}
		// Tags carry the tab index (1 photo, 2 notes, 3 activity, 4 food, 5 meds, 6 location) that
		// onClick parses; it matches the indices used by setCurrentItem and switchItem.
		photoButton.setOnClickListener(this);
		photoButton.setTag(typeOne);
		notesButton.setOnClickListener(this);
		notesButton.setTag(typeTwo);
		activityButton.setOnClickListener(this);
		activityButton.setTag(typeThree);

		foodButton.setOnClickListener(this);
		foodButton.setTag(typeFour);
		medsButton.setOnClickListener(this);
		medsButton.setTag(5);
		locationButton.setOnClickListener(this);
		locationButton.setTag(6);

		centralNoteView.setVisibility(View.VISIBLE);

		bottomPicker = (LinearLayout) findViewById(R.id.bottomPicker);
		screenHeight = UiMetrics.getInstance(this).getScreenHeight();
		// Both animations last 200 ms and keep their end position through setFillAfter.
		pickerHeight = (int) (screenHeight * 0.40);
		slideInAnimation = new TranslateAnimation(0, 0, pickerHeight, 0);
		slideInAnimation.setDuration(200);
		slideInAnimation.setFillAfter(true);

		slideOutAnimation = new TranslateAnimation(0, 0, 0, pickerHeight);
		slideOutAnimation.setDuration(200);
		slideOutAnimation.setFillAfter(true);
		// setFillAfter only keeps the drawn position, so the container is also set to GONE once
		// the slide-out ends and takes no space or touches.
		slideOutAnimation
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						pickerContainer.setVisibility(View.GONE);
					}
				});

		breakfastLabel = getResources().getString(
				R.string.comm_breakfastreminder);
		lunchLabel = getResources().getString(R.string.comm_lunchbtn);
		dinnerLabel = getResources().getString(R.string.comm_dinnerbtn);
		snackLabel = getResources().getString(R.string.comm_snackbtn);
		dataManager = DataManager.getInstance();
		dataManager.setSettingsListener(this);

		// Missing extras default to index 0 and event type 0.
		index = getIntent().getIntExtra("index", 0);
		eventType = getIntent().getIntExtra("EventType", 0);
		canCancelDirectly = true;
		manualEntry = true;

		boolean showBigPill = false;

		if (dataManager.getEvent(index) == null) {
			/* Event null and eventType is not NewBgReading, finishing */
			if (eventType != 10) {
				AppLogger.debug("", "EditView: record not available");
				logger.logMessage(5, "ANDROID", 27, "SYNC :: EditViewActivity :: onCreate :: edit View record not available");
				finish();
				return;
			} else { // Event null and eventType is NewBgReading, continuing
				logger.logMessage(5, "ANDROID", 27, "SYNC :: EditViewActivity :: onCreate :: Adding NEW manual BG reading");
				// A new reading starts as a manual record (type -1) at the current time with a
				// zero glucose item, so later code can always read item type 1.
				currentEvent = new EventSet();
				currentEvent.setRecordType(-1);
				currentEvent.setTimeMillis(Calendar.getInstance().getTimeInMillis());
				GlucoseRecord gR = (GlucoseRecord) currentEvent.getItem(1, 0);
				if (null == gR) {
					gR = new GlucoseRecord();
					gR.setGlucose(0.f);
					currentEvent.addItem(gR);
				}
				originalReading = gR.getGlucose();
				setManualBgUi();
				// With both flags false the picker opens at the end of onCreate, Cancel skips the
				// change check and Done stays hidden until updateDoneVisibility finds a value.
				canCancelDirectly = false;
				manualEntry = false;
				if (currentEvent.isTravelFlag()) {
					timesyncIcon.setVisibility(View.VISIBLE);
					timesyncIcon2.setVisibility(View.VISIBLE);
				}
				// A new reading always starts with the big pill.
				showBigPill = true;
			}
		} else { // Editing existing reading
			logger.logMessage(5, "ANDROID", 27,
					"SYNC :: EditViewActivity :: onCreate :: Reopening exsisting record,  index : " + index);
			// The stored event is copied, so edits stay off the stored event until saveAndFinish.
			currentEvent = (EventSet) dataManager.getEvent(index)
					.copy();

			int dataCode = currentEvent.getRecordType();
			// Item type 3 is read as the mealmark; its major and minor indices are kept in the
			// fields.
			mealmark = (LocaleContextActivity) currentEvent.getItem(3, 0);
			mealmarkType = mealmark.getMajorIndex();
			mealType = mealmark.getMinorIndex();

			// Only the newest event in the list opens with the big pill.
			if (index == dataManager.getEventCount() - 1) {
				showBigPill = true;
			}
			// Manual records (type -1) get the date/time picker; one without a glucose item is
			// treated as having no value yet.
			if (dataCode == -1) {

				GlucoseRecord gR = (GlucoseRecord) currentEvent.getItem(1, 0);
				if (null != gR)
					originalReading = gR.getGlucose();
				else
					manualEntry = false;
				setManualBgUi();
			}

			if (currentEvent.isTravelFlag()) {
				timesyncIcon.setVisibility(View.VISIBLE);
				timesyncIcon2.setVisibility(View.VISIBLE);
			}
		}
		// Captured after both branches, so a new reading's creation time is its reference.
		originalTimestamp = currentEvent.getTimeMillis();

		// The pill is chosen before setFilledRecordImages and refreshBigPill, because
		// setCurrentItem may switch back to the small pill and loads the bubble entries last.
		if (showBigPill) {
			showBigPill();
		} else {
			showSmallPill();
		}
		setFilledRecordImages();
		refreshBigPill();
		setCurrentItem();

		// Resets the unit mode, then either finishes at once or asks whether to discard, depending
		// on canCancelDirectly and on whether the bubble or the event has unsaved changes.
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataManager.getInstance().setUnitMode(0);
				// The discard dialog is built on every click but shown only when something
				// changed.
				final Dialog dialog = new Dialog(EditviewActivity.this,
						android.R.style.Theme_Black_NoTitleBar);
				dialog.setContentView(R.layout.editview_cancel_prompt);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.setTitle(null);
				Button buttonCancel = (Button) dialog
						.findViewById(R.id.CancelButton);
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button buttonDiscard = (Button) dialog
						.findViewById(R.id.discardButton);
				buttonDiscard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Discard returns the same RESULT_CANCELED extras as finishWithResult and
						// also clears the manual reading status through the logger cast to
						// MainActivity.
						dialog.dismiss();
						Intent returnIntent = new Intent();
						returnIntent.putExtra("index", index);
						returnIntent.putExtra("EventType", eventType);
						setResult(Activity.RESULT_CANCELED, returnIntent);
						((MainActivity) logger).setManualReadingStatus(false);
						finish();
					}
				});

				TextView cancelTitleTV = (TextView) dialog
						.findViewById(R.id.cancelTitleTV);
				cancelTitleTV.setTypeface(Typeface.createFromAsset(
						getAssets(), "fonts/Avenir-Medium.ttf"));
				buttonCancel
						.setTypeface(Typeface.createFromAsset(getAssets(),
								"fonts/Avenir-Medium.ttf"));
				buttonDiscard.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/Avenir-Medium.ttf"));

				// Example: canCancelDirectly true with no bubble changes and an unchanged event
				// finishes at once; any change shows the discard dialog.
				if (canCancelDirectly) {
					boolean changed = bubbleView.hasUnsavedChanges()
							|| currentEvent.isChanged();
					if (!changed) {
						AppLogger.debug("cancelTv.setOnClickListener",
								"No Changes");
						finishWithResult();
					} else {
						AppLogger.debug("cancelTv.setOnClickListener",
								"ItemChanged");
						dialog.show();
					}
				} else {
					finishWithResult();
				}
				// A new reading's countdown is stopped on every Cancel click, even when the
				// discard dialog is then dismissed with its own cancel button.
				if (eventType == 10) {
					stopCurrentReminders();
				}
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: onCreate :: Edit View Cancel button clicked");
			}
		});

		doneTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataManager.getInstance().setUnitMode(0);
				// A time later than the data manager's last event time becomes the new last time;
				// a reminder stored for a different event is then stopped.
				if (dataManager.getLastEventTime() < currentEvent.getTimeMillis()) {
					dataManager
							.setLastEventTime(currentEvent.getTimeMillis());
					if (isReminderForOtherEvent(currentEvent)) {
						stopCurrentReminders();
					}
				}

				// Manual records show the confirm dialog when new with a value or when changed,
				// and otherwise go straight to the critical-value check. Meter records save
				// directly.
				if (currentEvent.getRecordType() < 0) {
					boolean manual = (eventType == 10 && manualEntry)
							|| currentEvent.isChanged();
					if (manual) {
						showManualConfirm();
					} else {
						confirmSave();
					}
				} else {
					saveAndFinish();
				}
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: onCreate :: Edit View Done button clicked");
			}
		});

		// Tapping either pill opens the mealmark screen, except while a manual record's picker is
		// open or at levels 3 and 4, which show high/low text with a lock.
		View.OnClickListener pillClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canEditPill()) {
					int level = DataManager.getInstance().getEventLevel(
							currentEvent);

					if (level != 4 && level != 3) {
						openMealmark();
					}
				}
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: onCreate :: Clicked on a Pill");
			}
		};

		smallPillView.setOnClickListener(pillClickListener);
		bigPillView.setOnClickListener(pillClickListener);

		Typeface lightFont = Typeface.createFromAsset(getAssets(),
				"fonts/ProximaNovaLight.otf");
		Typeface mediumFont = Typeface.createFromAsset(getAssets(),
				"fonts/ProximaNovaRegular.otf");
		Typeface proximaFontReg = Typeface.createFromAsset(getAssets(),
				"fonts/Avenir-Light.ttf");
		titleTextView.setTypeface(proximaFontReg);
		doneTextView.setTypeface(proximaFontReg);
		cancelTextView.setTypeface(proximaFontReg);

		timeTextView.setTypeface(lightFont);
		ampmTextView.setTypeface(mediumFont);
		dateTextView.setTypeface(lightFont);

		bottomReminderLayout = (LinearLayout) findViewById(R.id.bottomReminder);
		fifteenMinReminder = (TextView) findViewById(R.id.bottomReminderFifteenMin);
		thirtyMinReminder = (TextView) findViewById(R.id.bottomReminderThirtyMins);
		oneHourReminder = (TextView) findViewById(R.id.bottomReminderOneHour);
		twoHourReminder = (TextView) findViewById(R.id.bottomReminderTwoHour);

		// Button labels are a number plus the localized minute or hour word.
		fifteenMinReminder.setText("15 "
				+ getResources().getString(R.string.comm_minbtn));
		thirtyMinReminder.setText("30 "
				+ getResources().getString(R.string.comm_minbtn));
		oneHourReminder.setText("1 "
				+ getResources().getString(R.string.comm_hourbtn));
		twoHourReminder.setText("2 "
				+ getResources().getString(R.string.comm_hourbtn));

		reminderPrefs = getSharedPreferences("pref_editview_reminders",
				MODE_PRIVATE);
		// The reminder key is the event's manual reading ID, or its date/time when that ID is
		// empty; the same rule is used wherever a reminder is stored or matched.
		String eventID = currentEvent.getManualReading();
		if (eventID == null || eventID.isEmpty()) {
			eventID = currentEvent.getDateTime();
		}
		// A countdown stored for this event resumes with its remaining time. For example, COUNTER
		// 1800000 with 600000 ms elapsed restarts it at 1200000 ms. A stored but expired countdown
		// is left alone here, and the mealmark check below then decides the banner.
		if (reminderPrefs.getString("eventID", "")
				.equals(eventID)
				&& reminderPrefs.getLong("COUNTER", 0) > 0) {
			Long startTime = reminderPrefs.getLong("startTime",
					System.currentTimeMillis());
			if (System.currentTimeMillis() - startTime < reminderPrefs
					.getLong("COUNTER", 0)) {
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: onCreate :: Reminder is running for this BG Reading");
				startReminderTimer((int) (reminderPrefs.getLong(
						"COUNTER", 0) - (System
						.currentTimeMillis() - startTime)), false);
			}
		} else {
			// No reminder stored for this event: the banner is hidden until the mealmark check
			// below.
			bottomReminderLayout.setVisibility(View.INVISIBLE);
		}
		setReminderListeners();
		onyxPrefs = getSharedPreferences("Onyx_Pref",
				MODE_PRIVATE);
		if (eventType == 10) {
			// For a new reading the first-manual-entry notice shows until its OK button stores
			// CustomAlertButtonClicked.
			onyxPrefs.getInt("firstManualPrompt", 0);
			boolean flag = DataManager.getInstance().getLogger().getAppSetting(
					"CustomAlertButtonClicked");
			if (!flag) {
				showPromptDialog(1);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: onCreate :: First Manual BG reading, displaying auto-prompt");
			}
		} else if (eventType == 11) {
			AppLogger.debug("", "New reading received to meal mark");
			// When mmpagestatus is nonzero, the mealmark screen opens after 2 seconds if an event
			// is still set and its level is not 3 or 4.
			if (DataManager.getInstance().getSettingInt(
					"mmpagestatus") != 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						logger.logMessage(5, "ANDROID", 27,
								"SYNC :: EditViewActivity :: onCreate :: Received EventType is MealMark , launching MealMark");
						if (currentEvent != null) {
							int level = DataManager.getInstance().getEventLevel(
									currentEvent);

							if (level != 4 && level != 3) {
								openMealmark();
							}
						}
					}
				}, 2000);
			}
		}

		// Counts fasting readings on the event's calendar day, formatted as yyyy-MM-dd in the
		// default time zone; the count is later sent to the mealmark screen.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		fastingCount = getCountOfFastingOfTheDay(simpleDate
				.format(new Date(currentEvent.getTimeMillis())).toString());
		// The banner shows only for the newest reading with major index 1, no older than 15
		// minutes, when no pre-meal reminder is set. Otherwise it is hidden, and a major index 3
		// (fasting icon) sets fastingPending.
		if (mealmark != null) {
			boolean showRemainder = isLatestReading()
					&& mealmark.getMajorIndex() == 1
					&& isWithinFifteenMins()
					&& !ReminderManager.getInstance(EditviewActivity.this)
							.isPreMealReminderSet();
			if (showRemainder) {
				logger.logMessage(
						5,
						"ANDROID",
						27,
						"SYNC :: EditViewActivity :: onCreate :: BG reading is latestReading, before meal, within 15 min and PreMealReminder not set, enabling bottom reminder");
				bottomReminderLayout.setVisibility(View.VISIBLE);
			} else {
				bottomReminderLayout.setVisibility(View.INVISIBLE);
				if (mealmark.getMajorIndex() == 3) {
					fastingPending = true;
				} else {
					fastingPending = false;
				}
			}
		} else {
			bottomReminderLayout.setVisibility(View.INVISIBLE);
		}

		// Unit labels go on the pill that is shown: bgunits 0 uses the mg and dl strings, 1 the
		// mmol and l strings, and any other value leaves the layout's labels.
		View pillView = showBigPill ? bigPillView : smallPillView;
		TextView smallReadingUnitPart1;
		TextView smallReadingUnitPart2;

		if (dataManager.getSettingAsInt("bgunits") == 0) {
			smallReadingUnitPart1 = (OnyxTextView) pillView
					.findViewById(R.id.unit_part1);
			smallReadingUnitPart2 = (OnyxTextView) pillView
					.findViewById(R.id.unit_part2);
			smallReadingUnitPart1.setText(getResources().getString(
					R.string.comm_mg));
			smallReadingUnitPart2.setText(getResources().getString(
					R.string.comm_dlunit));
			logger.logMessage(5, "ANDROID", 27,
					"SYNC :: EditViewActivity :: onCreate :: DeviceSettings BG Unit MGDL");
		} else if (dataManager.getSettingAsInt("bgunits") == 1) {
			smallReadingUnitPart1 = (OnyxTextView) pillView
					.findViewById(R.id.unit_part1);
			smallReadingUnitPart2 = (OnyxTextView) pillView
					.findViewById(R.id.unit_part2);
			smallReadingUnitPart1.setText(getResources().getString(
					R.string.comm_mmolunit));
			smallReadingUnitPart2.setText(getResources().getString(
					R.string.comm_lunit));
			logger.logMessage(5, "ANDROID", 27,
					"SYNC :: EditViewActivity :: onCreate :: DeviceSettings BG Unit MMOL");
		}

		// New reading: the picker opens at once, the rest of the screen is disabled and the time
		// area of the shown pill is highlighted.
		if (!canCancelDirectly) {
			AnalyticsProxy.sendEventWithProperties(
					getApplicationContext(), "ListView", "EditEntry",
					"DateTime");
			centralNoteView.setVisibility(View.GONE);
			pickerContainer.setVisibility(View.VISIBLE);
			pickerContainer.startAnimation(slideInAnimation);
			dateEditing = true;
			setUiEnabled(false);
			LinearLayout dateTimeLL = showBigPill ? timeDateContent
					: timeContentSmall;
			dateTimeLL.setBackground(getResources().getDrawable(
					R.drawable.editview_manual_select_bg));
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so "updateui" broadcasts reach the screen only
		// while it is in the foreground.
		super.onPause();
		ActivityHelper.onActivityPaused();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}

	public void hideBottomReminder() {
		// GONE also frees the banner's space, unlike the INVISIBLE used elsewhere.
		bottomReminderLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered only once per instance in onResume, so it is unregistered
		// only when it exists.
		if (simpleDialogReceiver != null) {
			unregisterReceiver(simpleDialogReceiver);
		}
	}

	public void confirmSave() {
		// A changed reading at critical level 6 shows the high prompt (3) and level 7 the low
		// prompt (4), whose OK then saves. An unchanged reading or any other level saves at once.
		int level = dataManager.getCriticalLevel(readingValue);
		if (originalReading != readingValue && (level == 6 || level == 7)) {
			showPromptDialog(level == 6 ? 3 : 4);
		} else {
			saveAndFinish();
		}
	}

	/**
	 * Local receiver for the "updateui" action, registered in onResume and unregistered in
	 * onPause.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			if (dataManager.getEvent(index) != null) {

				// A broadcast replaces the working copy with a fresh copy of the stored event,
				// which discards any unsaved edits to it.
				currentEvent = (EventSet) dataManager.getEvent(index).copy();

				mealmark = (LocaleContextActivity) currentEvent.getItem(3, 0);
				// Only the meal icon is redrawn here; the value and pill stay as drawn until the
				// next refresh.
				if (mealmark != null) {
					refreshMealIcon();
				}
			}
		}
	};

	/**
	 * Static access to the working copy for code outside the instance.
	 */
	public static EventSet getEventSet() {
		return currentEvent;
	}

	/**
	 * Called by DataManager when a reading newer than all before arrives: the running "test again"
	 * countdown of the edit screen is no longer needed.
	 */
	public static void onNewerEventAdded() {
		// Does nothing when no countdown is ticking.
		if (reminderRunning) {
			stopCurrentReminders();
		}
	}

	public EventSet getCurrentEvent() {
		return currentEvent;
	}

	/**
	 * Registered in onResume for the SIMPLE_DIALOG action; shows an alert built from the
	 * broadcast's "text" and "title" extras.
	 */
	private class SimpleDialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			AppLogger.debug("EditViewActivity", "onReceivereceiver++++++++"
					+ data.getStringExtra("data"));
			String msg = data.getStringExtra("text");
			String title = data.getStringExtra("title");
			showAlert(msg, title);
		}
	}

	private void showAlert(String text, String title) {
		// The alert always uses request code 111, so its positive button restarts the screen with
		// the same intent, and onCreate reads the event again from the data manager.
		alertHelper = new ConfirmDialog(this);
		alertHelper.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onPositive(int requestCode) {
				if (requestCode == 111 || requestCode == 222) {
					// Restart the screen so it shows fresh data
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}
			}

			@Override
			public void onNegative(int requestCode) {
			}
		});
		alertHelper.show(111, title, text);
	}

	protected void finishDateEdit(boolean save) {
		// Closes the picker. Saving keeps the wheel time only if it is not in the future;
		// otherwise it shows the future-time notice (flag 2) and returns with the picker still
		// open. Cancelling puts back the time, labels and wheel positions captured when the picker
		// opened. Both paths end by copying pickerCalendar into the event.
		LinearLayout dateTimeLL = bigPillShown ? timeDateContent
				: timeContentSmall;
		if (save) {
			if (isTimeReached()) {
				dateTimeLL
						.setBackground(getResources()
								.getDrawable(
										R.drawable.editview_manual_unselect_bg));
				dateEditing = false;
				// The first accepted date of a new reading turns on normal cancelling and shows
				// the picker's own Cancel.
				if (!canCancelDirectly) {
					canCancelDirectly = true;
					pickerCancelText.setVisibility(View.VISIBLE);
				}
			} else {
				showPromptDialog(2);
				return;
			}
		} else {
			// The calendar goes back to savedDate before the labels and wheels are rebuilt from
			// it.
			pickerCalendar.setTime(savedDate);

			dateTextView
					.setText(formatPickerDate(shortDateLabels[savedDateIndex]));
			dateBigPill
					.setText(formatPickerDate(dateLabels[savedDateIndex]));
			datePicker.setValue(savedDateIndex);
			String hrString = "";
			int amPmIndex;
			// TimeFormat 0 or below means 12-hour. Calendar.HOUR 0 to 11 indexes hourLabels12
			// directly, where index 0 shows 12.
			if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
				hrString = hourLabels12[pickerCalendar
						.get(Calendar.HOUR)]
						+ ":" + minuteLabels[pickerCalendar.get(Calendar.MINUTE)];
				hourPicker.setValue(pickerCalendar.get(Calendar.HOUR));
				amPmIndex = pickerCalendar.get(Calendar.AM_PM);
				ampmTextView.setText(amPmLabels[amPmIndex]);
				ampmBigPill.setText(amPmLabels[amPmIndex]);
				ampmPicker.setValue(pickerCalendar.get(Calendar.AM_PM));
			} else {
				// 24-hour: HOUR_OF_DAY 0 to 23 indexes hourLabels24 and the AM/PM views are left
				// unchanged.
				hrString = hourLabels24[pickerCalendar
						.get(Calendar.HOUR_OF_DAY)]
						+ ":" + minuteLabels[pickerCalendar.get(Calendar.MINUTE)];
				hourPicker.setValue(pickerCalendar
						.get(Calendar.HOUR_OF_DAY));
			}
			timeTextView.setText(hrString);
			timeBigPill.setText(hrString);

			minutePicker.setValue(pickerCalendar.get(Calendar.MINUTE));
			dateTimeLL
					.setBackground(getResources()
							.getDrawable(
									R.drawable.editview_manual_unselect_bg));
			dateEditing = false;
		}
		// Slides the panel out; the animation's end listener then sets the container to GONE.
		pickerContainer.startAnimation(slideOutAnimation);
		setNewDateToEventSet();
		setUiEnabled(true);
	}

	private void setNewDateToEventSet() {
		// Copies the wheel time into the event, then recomputes fastingPending. It is true only
		// for a mealmark with major index 3 whose day still matches originalTimestamp's day.
		currentEvent.setTimeMillis(pickerCalendar.getTimeInMillis());
		logger.logMessage(5, "ANDROID", 27,
				"SYNC :: EditViewActivity :: setNewDateToEventSet :: New EventSet DateTime : "
						+ pickerCalendar.getTimeInMillis());
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		String onDate = simpleDate.format(
				new Date(currentEvent.getTimeMillis())).toString();
		if (mealmark != null
				&& mealmark.getMajorIndex() == 3 && !isDateChanged(onDate)) {
			fastingPending = true;
		} else {
			fastingPending = false;
		}

	}

	private boolean isDateChanged(String onDate) {
		// Compares yyyy-MM-dd days in the default time zone, so moving the time within the same
		// day counts as unchanged.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		return !simpleDate.format(new Date(originalTimestamp)).toString()
				.equalsIgnoreCase(onDate);
	}

	/**
	 * True when the picker time is now or earlier; a future time fails.
	 */
	protected boolean isTimeReached() {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		return (currentTime >= pickerCalendar.getTimeInMillis());
	}

	/**
	 * Leaves without saving and returns the index and event type with RESULT_CANCELED.
	 */
	public void finishWithResult() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("index", index);
		returnIntent.putExtra("EventType", eventType);
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		String selectedImagePath = "";
		DataManager.getInstance().getLogger().logMessage(0, "ANDROID", 27,
				"Navigating to Editview Screen onActivityResult() ");
		// A null intent ends handling before super is called, even for a cancelled crop.
		if (data == null) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		logger.logMessage(5, "ANDROID", 27,
				"SYNC :: EditViewActivity :: onActivityResult :: requestCode : " + requestCode + ", resultCode " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) {
				if (currentEvent != null) {
					// Only manual records take the returned reading; 0 means no value came back
					// and the current one is kept.
					if (currentEvent.getRecordType() < 0) {
						float readingValue = data.getFloatExtra(
								"Reading value", 0);
						if (readingValue != 0) {
							this.readingValue = readingValue;
							GlucoseRecord gR = (GlucoseRecord) currentEvent.getItem(1, 0);
							if (null == gR) {
								gR = new GlucoseRecord();
								currentEvent.addItem(gR);
							}
							manualEntry = true;
							gR.setGlucose(this.readingValue);
							currentEvent.replaceItem(gR);
						}
					}

					if (mealmark == null) {
						mealmark = new LocaleContextActivity();
						currentEvent.addItem(mealmark);
					}

					// Missing extras give major index 7 and minor 0; setMealIcon hides the icon
					// for 7.
					mealmark.setIndices(
							data.getIntExtra("MealmarkType", 7),
							data.getIntExtra("MealType", 0));

					currentEvent.replaceItem(mealmark);

					// Entries are reloaded so the sections see the new mealmark item.
					bubbleView.loadEntries(currentEvent);

					// Any minor index other than 0 or 5 opens the food section on the small pill.
					if (mealmark.getMinorIndex() != 0
							&& mealmark.getMinorIndex() != 5) {
						switchItem(mealmark.getMinorIndex());
						showSmallPill();
						updateAllIcons(foodButton);
					}
					refreshBigPill();
					// The meal prompt shows after every mealmark result until one of its buttons
					// stores setMMPSavePopupStatus.
					boolean status = DataManager.getInstance().getLogger()
							.getAppSetting("setMMPSavePopupStatus");
					if (!status) {
						showMealPrompt();
					}
				}
			} else if (requestCode == 1) {
				// NewCompType chooses the section to refresh: 5 activity, 6 food, 7 insulin, 8
				// location; other values, including the default -1, change nothing.
				int actType = data.getIntExtra("NewCompType", -1);
				if (actType == 5) {
					bubbleView.activitySection.setActivity(data
							.getStringExtra("NewActivities"));
				} else if (actType == 6) {
					bubbleView.foodSection.updateFoods(data.getStringExtra("NewActivities"));
				} else if (actType == 7) {
					bubbleView.insulinSection.loadEntries(data
							.getStringExtra("NewActivities"));
				} else if (actType == 8) {
					bubbleView.locationSection.loadCurrentLocation();
				}
			} else if (requestCode == 2) {
				// The update is posted to the photo section's queue instead of run inline; the
				// photo name comes from the "ONYX" extra.
				bubbleView.photoSection.post(new Runnable() {

					@Override
					public void run() {
						bubbleView.photoSection.showPhoto(
								data.getExtras().getString("ONYX"), true);
						AppLogger.debug("cancelTv.setOnClickListener",
								"Coming to onActivityResult...Photo");

						updateDoneVisibility();
					}
				});
			} else if (requestCode == 200) {

				Uri selectedImage;
				try {
					// When getData fails or returns null the path stays empty, and the empty path
					// is still handed to the crop screen.
					selectedImage = data.getData();

					if (selectedImage != null) {
						selectedImagePath = selectedImage.toString();
					} else {
						DataManager.getInstance().getLogger().logMessage(
								4, "ANDROID", 27,
								"selected image is null");
					}
				} catch (Exception e) {
					DataManager.getInstance().getLogger().logMessage(2,
							"ANDROID", 402,
							"");
					if (AppLogger.logsEnabled) {
						e.printStackTrace();
					}
				}

				AppLogger.debug("cancelTv.setOnClickListener",
						"Coming to onActivityResult...GALLERY_PICK_IMAGE");

				launchImageCrop(selectedImagePath);

			} else if (requestCode == 300) {

				// Crop status 0 sends the user back to the gallery. Otherwise the cropped file is
				// copied from the download folder into the photo directory, and the temporary copy
				// is deleted.
				if (data.getExtras().getInt("mCropImageStatus") == 0) {
					startActivityForResult(new Intent("android.intent.action.PICK",
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 200);
				} else {
					String croppedImagePath = new File(MainActivity
							.getDownlaodDir(appContext), "SoltetixContour")
							.getAbsolutePath() + File.separator;
					File croppedFile = new File(croppedImagePath + photoFileName);
					File photoFile = new File(DataManager.getInstance().getPhotoDir()
							+ photoFileName);
					DataManager.getInstance().copyFile(croppedFile, photoFile);
					croppedFile.delete();

					AppLogger.debug("cancelTv.setOnClickListener",
							"Coming to onActivityResult...IMAGE_CROP");
					if (photoFileName != null) {
						bubbleView.photoSection.showPhoto(photoFileName, true);
					}
				}

			}
			updateDoneVisibility();
		} else if (resultCode == Activity.RESULT_CANCELED && requestCode == 300) {
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.getInt("mCropImageStatus") == 2) {
				showPhotoOutOfMemory();
			}
		}
	}

	/**
	 * All click events of middle top items comes here.
	 */
	@Override
	public void onClick(View v) {
		String category;

		// Maps the clicked button to the analytics category; the event is sent even when the
		// button then does nothing.
		switch (v.getId()) {
		case R.id.activityImageView:
			category = "Activity";
			break;
		case R.id.foodImageView:
			category = "Meal";
			break;
		case R.id.locationImageView:
			category = "Location";
			break;
		case R.id.medsImageView:
			category = "Medication";
			break;
		case R.id.notesImageView:
			category = "Notes";
			break;
		case R.id.photoImageView:
			category = "Photo";
			break;
		default:
			category = "";
			break;
		}
		AnalyticsProxy.sendEventWithProperties(EditviewActivity.this,
				"ListView", "EditEntry", category);

		// Record buttons are ignored while a manual record's date picker is open.
		if (canEditPill()) {

			centralNoteView.setVisibility(View.GONE);
			// The tag holds the tab index; inside this method this local shadows the index field.
			int index = Integer.parseInt(v.getTag().toString());

			bubbleView.setVisibility(View.VISIBLE);

			// Nothing open: the small pill replaces the big one, and the tapped section opens with
			// its keyboard and notch.
			if (selectedItem == 0) {
				if (bigPillShown) {
					bottomReminderLayout.setVisibility(View.INVISIBLE);
					showSmallPill();
					refreshBigPill();
				}
				setSelectedRecordImage(v);
				toggleKeyboard(index, View.VISIBLE);
				bubbleView.setSelectedItem(0, index);
				notchView.animateToPosition(0, index);
				pillToggled = true;
			} else if (selectedItem == index) {
				if (isLatestReading()) {
					togglePillView(index, v, true);
				} else {
					togglePillView(index, v, false);
				}
			} else {
				if (bigPillShown) {
					bottomReminderLayout.setVisibility(View.INVISIBLE);
					showSmallPill();
					refreshBigPill();
				}
				boolean data = hasData(selectedView);
				AppLogger.debug("EditviewActivity.onClick()", "data : " + data);
				if (data) {
					setFilledImage(selectedView);
				} else {
					setOriginalImage(selectedView);
				}
				setSelectedRecordImage(v);
				toggleKeyboard(selectedItem, View.GONE);
				toggleKeyboard(index, View.VISIBLE);
				bubbleView.setSelectedItem(selectedItem, index);
				notchView.animateToPosition(selectedItem, index);
				pillToggled = true;
			}

			selectedItem = index;
			selectedView = v;

			updateAllIcons(v);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the reminder, registers both receivers, follows a changed time format and
		// applies the app language again each time the screen comes back.
		ActivityHelper.onActivityResumed();
		ReminderManager.getInstance(EditviewActivity.this).setContext(this);
		reminderPrefs = getSharedPreferences(
				"pref_editview_reminders", MODE_PRIVATE);
		String eventID = currentEvent.getManualReading();
		if (eventID == null || eventID.isEmpty()) {
			eventID = currentEvent.getDateTime();
		}
		if (reminderPrefs.getString("eventID", "")
				.equals(eventID)
				&& reminderPrefs.getLong("COUNTER", 0) > 0) {
			Long startTime = reminderPrefs.getLong("startTime",
					System.currentTimeMillis());
			if (System.currentTimeMillis() - startTime < reminderPrefs
					.getLong("COUNTER", 0)) {
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: onResume :: Reminder is running for this BG Reading");
				startReminderTimer((int) (reminderPrefs.getLong(
						"COUNTER", 0) - (System
						.currentTimeMillis() - startTime)), false);
			}
		} else {
			// With no live countdown, the banner shows for the newest reading with major index 1,
			// no older than 15 minutes, when no pre-meal reminder is set.
			boolean showRemainder = mealmark != null
					&& isLatestReading()
					&& mealmark.getMajorIndex() == 1
					&& isWithinFifteenMins()
					&& !ReminderManager.getInstance(EditviewActivity.this)
							.isPreMealReminderSet();
			if (showRemainder) {
				bottomReminderLayout.setVisibility(View.VISIBLE);
			} else {
				bottomReminderLayout.setVisibility(View.INVISIBLE);
			}
		}
		// The receiver is registered only once per instance and requires the sender to hold the
		// named permission. It is unregistered in onDestroy. Android 14 requires the exported flag
		// for a receiver of other apps' broadcasts.
		if (simpleDialogReceiver == null) {
			simpleDialogReceiver = new SimpleDialogReceiver();
			IntentFilter filter = new IntentFilter(
					"com.soltetix.contour.editview.SIMPLE_DIALOG");
			registerReceiver(simpleDialogReceiver, filter,
					"permission.ALLOW_BROADCAST", null, RECEIVER_EXPORTED);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				new IntentFilter("updateui"));

		// After a time format change the labels are redrawn. For manual records the hour wheel
		// switches between 12 and 24 labels, and the AM/PM wheel is added or removed.
		if (dataManager.checkTimeFormat()) {
			updateDateTime(isNewOrLatest());
			if (currentEvent.getRecordType() == -1) {
				if (dataManager.getSettingAsInt("TimeFormat") <= 0) {

					hourPicker.setMaxValue(hourLabels12.length - 1);
					hourPicker.setMinValue(0);
					hourPicker.setDisplayedValues(hourLabels12);
					hourPicker.setWrapSelectorWheel(false);
					hourPicker
							.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					hourPicker.setValue(pickerCalendar.get(Calendar.HOUR));
					pickerRow.addView(ampmPicker);
				} else {
					// Displayed values are cleared before the range widens to 24 entries, since a
					// 12-entry array cannot label it.
					hourPicker.setDisplayedValues(null);
					hourPicker.setMaxValue(hourLabels24.length - 1);
					hourPicker.setMinValue(0);
					hourPicker.setDisplayedValues(hourLabels24);
					hourPicker.setWrapSelectorWheel(false);
					hourPicker
							.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					hourPicker.setValue(pickerCalendar
							.get(Calendar.HOUR_OF_DAY));
					pickerRow.removeView(ampmPicker);
				}
			}
		}
		// Only a code with a region part, such as xx_YY, is applied again, as its language part
		// alone.
		String appLang = AppUtils.getLanguageCode(appContext);

		logger.logMessage(5, "ANDROID", 27,
				"SYNC :: EditViewActivity :: onResume :: App Language : " + appLang);

		if (appLang != null) {
			int index = appLang.indexOf("_");
			if (index > 0) {
				appLang = appLang.substring(0, index);
				AppUtils.setAppLocale(appLang, appContext);
				AppLogger.debug("contour", " onConfigurationChanged lang : "
						+ appLang);
			}
		}
	}

	/**
	 * Each option stores its duration (15 min 900000 ms, 30 min 1800000, 1 h 3600000, 2 h
	 * 7200000), the start time and this event's ID. It then commits, schedules the system reminder
	 * at start plus duration and starts the on-screen countdown.
	 */
	private void setReminderListeners() {
		fifteenMinReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = reminderPrefs.edit();
				editor.putLong("COUNTER", 900000L);
				Long startTime = System.currentTimeMillis();
				editor.putLong("startTime", startTime);
				String eventID = currentEvent.getManualReading();
				if (eventID == null || eventID.isEmpty()) {
					eventID = currentEvent.getDateTime();
				}
				editor.putString("eventID", eventID);
				// commit writes the values synchronously, so they are stored before the reminder
				// is scheduled and the countdown starts.
				editor.commit();
				scheduleReminder(startTime + 900000L,
						eventID);
				startReminderTimer(900000, false);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: setReminderOptionsListener :: Click on 15 Min option for Bottom Reminder");
			}
		});
		thirtyMinReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = reminderPrefs.edit();
				editor.putLong("COUNTER", 1800000L);
				Long startTime = System.currentTimeMillis();
				editor.putLong("startTime", startTime);
				String eventID = currentEvent.getManualReading();
				if (eventID == null || eventID.isEmpty()) {
					eventID = currentEvent.getDateTime();
				}
				editor.putString("eventID", eventID);
				editor.commit();
				scheduleReminder(startTime + 1800000L, eventID);
				startReminderTimer(1800000, false);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: setReminderOptionsListener :: Click on 30 Min option for Bottom Reminder");
			}
		});
		oneHourReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = reminderPrefs.edit();
				Long startTime = System.currentTimeMillis();
				editor.putLong("startTime", startTime);
				editor.putLong("COUNTER", 3600000L);
				String eventID = currentEvent.getManualReading();
				if (eventID == null || eventID.isEmpty()) {
					eventID = currentEvent.getDateTime();
				}
				editor.putString("eventID", eventID);
				editor.commit();
				scheduleReminder(startTime + 3600000L, eventID);
				startReminderTimer(3600000, false);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: setReminderOptionsListener :: Click on 60 Min option for Bottom Reminder");
			}
		});
		twoHourReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = reminderPrefs.edit();
				String eventID = currentEvent.getManualReading();
				if (eventID == null || eventID.isEmpty()) {
					eventID = currentEvent.getDateTime();
				}
				editor.putString("eventID", eventID);
				Long startTime = System.currentTimeMillis();
				editor.putLong("startTime", startTime);
				editor.putLong("COUNTER", 7200000L);
				editor.commit();
				scheduleReminder(startTime + 7200000L, eventID);
				startReminderTimer(7200000, false);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: setReminderOptionsListener :: Click on 2 Hr option for Bottom Reminder");
			}
		});
	}

	private void scheduleReminder(Long reminderTime, String eventID) {
		// The event ID with spaces replaced by "T" is passed as the event time, together with the
		// localized test-now message and the absolute reminder time.
		String eventTime = eventID.replace(" ", "T");
		String message = getResources().getString(R.string.comm_testnow);
		ReminderManager.getInstance(EditviewActivity.this).setSnoozeReminder(
				eventTime, reminderTime, message);
	}

	public void startReminderTimer(int milliSeconds, boolean updateUI) {
		// Cleared first so that an earlier stop request cannot end the new countdown.
		reminderCancelled = false;
		// With updateUI false the banner switches to its in-progress view. With true it only
		// starts when no countdown is ticking and leaves the banner as it is.
		if (!updateUI) {
			setBottomReminderVisible(false);
		} else {
			if (reminderRunning)
				return;
		}
		if (reminderTimer != null) {
			reminderTimer.cancel();
		}
		final TextView reminderTimerTextView = (TextView) findViewById(R.id.bottomReminderInProgressTimer);
		// One-second ticks; the text is built from the whole seconds left.
		reminderTimer = new CountDownTimer(milliSeconds, 1000) {

			String hours = null, minutes = null, seconds = null;

			@Override
			public void onTick(long millisUntilFinished) {
				reminderRunning = true;
				// A pending stop request ends the countdown here and clears the stored reminder,
				// so onCreate and onResume do not resume it.
				if (reminderCancelled) {
					reminderTimer.cancel();
					reminderRunning = false;
					SharedPreferences.Editor editor = reminderPrefs.edit();
					editor.putLong("COUNTER", 0);
					editor.putLong("startTime", 0);
					editor.putString("eventID", "");
					editor.commit();
					reminderCancelled = false;
					return;
				}
				// Example: 3725000 ms left gives 3725 s, split into hours 01, minutes 02 and
				// seconds 05. That shows 01:02:05 plus the minute word, while under an hour only
				// mm:ss is shown.
				long sec = millisUntilFinished / 1000;
				hours = String.format("%02d", (sec / 3600));
				minutes = String.format("%02d", ((sec % 3600) / 60));
				seconds = String.format("%02d", (sec % 60));
				// hours are zero-padded, so compare with "00"
				if (hours.equals("00")) {
					reminderTimerTextView.setText(minutes + ":" + seconds
							+ getResources().getString(R.string.comm_minbtn));
				} else if (!hours.equals("0") || !minutes.equals("0")) {
					reminderTimerTextView.setText(hours
							+ ":"
							+ minutes
							+ ":"
							+ seconds
							+ " "
							+ getResources().getString(R.string.comm_minbtn));
				} else {
					reminderTimerTextView.setText(seconds
							+ getResources().getString(R.string.comm_minbtn));
				}
			}

			@Override
			public void onFinish() {
				reminderRunning = false;

				// The final text is fixed and not localized.
				reminderTimerTextView.setText("00:00 min");
			}
		}.start();
		ImageView closeReminderTimer = (ImageView) findViewById(R.id.bottomReminderInProgressClsose);
		// The listener is set again on every start; it asks for confirmation before stopping.
		closeReminderTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancelReminderConfirmPopup(v);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: displayReminderTimerPopup :: Click on Reminder cancel");
			}
		});
	}

	public void showCancelReminderConfirmPopup(View v) {
		AppLogger.debug("ReminderManager.closeReminderBanner()", "");
		// OK stops the countdown, clears the stored reminder and brings back the duration options;
		// Cancel only closes the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(EditviewActivity.this,
						android.R.style.Theme_Black_NoTitleBar);
				dialog.setContentView(R.layout.reminder_cancel_confirm);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.setTitle(null);
				dialog.show();
				Button cancelButton = (Button) dialog
						.findViewById(R.id.cancelButton);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button okButton = (Button) dialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reminderTimer.cancel();
						reminderRunning = false;
						SharedPreferences.Editor editor = reminderPrefs.edit();
						editor.putLong("COUNTER", 0);
						editor.putLong("startTime", 0);
						editor.putString("eventID", "");
						editor.commit();
						setBottomReminderVisible(true);
						dialog.dismiss();
					}
				});
			}
		});
	}

	protected boolean canShowBigPill() {
		// True when a value exists or any section holds an entry; updateDoneVisibility uses it for
		// new readings.
		return manualEntry || bubbleView.hasAnyEntry();
	}

	private void refreshBigPill() {
		// Redraws the value, units, background and meal icon of the pill that is shown.
		View v = bigPillShown ? bigPillView : smallPillView;
		setPillValue(bigPillShown ? bigReadingText : smallReadingText,
				v, false);
		refreshMealIcon();
	}

	private void setPillValue(TextView bigReadingText, View v,
			boolean whiteColorTheme) {

		// readingValue keeps its last value when the event has no glucose item.
		GlucoseRecord gR = (GlucoseRecord) currentEvent.getItem(1, 0);
		if (null != gR)
			readingValue = gR.getGlucose();

		// 0 means no value: dashes and a spoken hint replace the number.
		if (readingValue == 0.f) {
			bigReadingText.setText("- - -");
			v.setContentDescription(getString(R.string.helpbloodsugarah4a1));
		} else {
			bigReadingText.setText(AppUtils.formatFloatOneDecimal(readingValue,
					DataManager.getInstance().getSettingAsInt("bgunits")));
		}

		TextView readingUnitPart1 = (OnyxTextView) v
				.findViewById(R.id.unit_part1);
		TextView readingUnitPart2 = (OnyxTextView) v
				.findViewById(R.id.unit_part2);

		if (dataManager.getSettingAsInt("bgunits") == 0) {
			readingUnitPart1
					.setText(getResources().getString(R.string.comm_mg));
			readingUnitPart2.setText(getResources().getString(
					R.string.comm_dlunit));
		} else if (dataManager.getSettingAsInt("bgunits") == 1) {
			readingUnitPart1.setText(getResources().getString(
					R.string.comm_mmolunit));
			readingUnitPart2.setText(getResources().getString(
					R.string.comm_lunit));
		}

		// Levels 0 and 3 use the low background, 1 in range, and 2 and 4 high. Manual records
		// (type below 0) use the manual versions, white in the confirm dialog. Level 5 uses the
		// initial manual background, and any other level keeps the current one.
		pillCategory = dataManager.getEventLevel(currentEvent);
		switch (pillCategory) {
		case 0:
			v.setBackgroundResource(currentEvent.getRecordType() < 0 ? (whiteColorTheme ? R.drawable.bg_pill_low_manual_white
					: R.drawable.bg_pill_low_manual)
					: R.drawable.bg_pill_low);
			break;
		case 1:
			v.setBackgroundResource(currentEvent.getRecordType() < 0 ? (whiteColorTheme ? R.drawable.bg_pill_inrange_manual_white
					: R.drawable.bg_pill_inrange_manual)
					: R.drawable.bg_pill_inrange);
			break;
		case 2:
			v.setBackgroundResource(currentEvent.getRecordType() < 0 ? (whiteColorTheme ? R.drawable.bg_pill_high_manual_white
					: R.drawable.bg_pill_high_manual)
					: R.drawable.bg_pill_high);
			break;
		case 3:
			v.setBackgroundResource(currentEvent.getRecordType() < 0 ? (whiteColorTheme ? R.drawable.bg_pill_low_manual_white
					: R.drawable.bg_pill_low_manual)
					: R.drawable.bg_pill_low);
			break;
		case 4:
			v.setBackgroundResource(currentEvent.getRecordType() < 0 ? (whiteColorTheme ? R.drawable.bg_pill_high_manual_white
					: R.drawable.bg_pill_high_manual)
					: R.drawable.bg_pill_high);
			break;
		case 5:
			v.setBackgroundResource(R.drawable.bg_pill_manual_init);
			break;
		}
	}

	protected void setButtonsEnabled(boolean enabled, int middleLayoutNumber) {
		// Enables, or dims to alpha 0.5 and disables, the header, time texts, record buttons and
		// small pill. middleLayoutNumber 1 dims the food button and any other value the activity
		// button; all six buttons are enabled or disabled either way.
		float disabledAlpha = .5F;
		float disabledAlpha2 = enabled ? 1.0F : disabledAlpha;
		cancelTextView.setEnabled(enabled);
		doneTextView.setEnabled(enabled);
		cancelTextView.setAlpha(disabledAlpha2);
		doneTextView.setAlpha(disabledAlpha2);
		titleTextView.setAlpha(disabledAlpha2);

		dateTextView.setAlpha(disabledAlpha2);
		timeTextView.setAlpha(disabledAlpha2);

		timeContentSmall.setEnabled(enabled);

		(middleLayoutNumber == 1 ? foodButton : activityButton)
				.setAlpha(disabledAlpha2);

		photoButton.setAlpha(disabledAlpha2);
		notesButton.setAlpha(disabledAlpha2);
		medsButton.setAlpha(disabledAlpha2);
		locationButton.setAlpha(disabledAlpha2);

		photoButton.setEnabled(enabled);
		notesButton.setEnabled(enabled);
		activityButton.setEnabled(enabled);
		foodButton.setEnabled(enabled);
		medsButton.setEnabled(enabled);
		locationButton.setEnabled(enabled);
		smallPillView.setAlpha(disabledAlpha2);
		smallPillView.setEnabled(enabled);
	}

	protected void setUiEnabled(boolean enabled) {
		// Dims or restores the screen around the picker. While a new reading has no confirmed
		// date, the header Done and the picker Cancel are hidden instead of dimmed, and the header
		// Cancel is left as it is.
		float disabledAlpha = .5F;
		float disabledAlpha2 = enabled ? 1.0F : disabledAlpha;
		if (canCancelDirectly) {
			cancelTextView.setEnabled(enabled);
			doneTextView.setEnabled(enabled);
			cancelTextView.setAlpha(disabledAlpha2);
			doneTextView.setAlpha(disabledAlpha2);

		} else {
			pickerCancelText.setVisibility(View.GONE);
			doneTextView.setVisibility(View.GONE);
		}
		titleTextView.setAlpha(disabledAlpha2);

		photoButton.setAlpha(disabledAlpha2);
		notesButton.setAlpha(disabledAlpha2);
		activityButton.setAlpha(disabledAlpha2);
		foodButton.setAlpha(disabledAlpha2);
		medsButton.setAlpha(disabledAlpha2);
		locationButton.setAlpha(disabledAlpha2);

		centralNoteView.setAlpha(disabledAlpha2);

		View pillView = bigPillShown ? bigPillView : smallPillView;
		pillView.setAlpha(disabledAlpha2);

		// The bubble's visibility follows the enabled state.
		bubbleView.setBBVisibility(enabled);

	}

	private boolean hasData(View v) {
		// Asks the section behind the given button whether it holds data; a view that is not one
		// of the six buttons gives false.
		boolean data = false;
		if (v == photoButton) {
			data = bubbleView.photoSection.hasPhoto();
			if (data) {
				AppLogger.debug("EditViewActivity.hasData()", " PHOTO EXISTS ");
			}
		} else if (v == notesButton) {
			data = bubbleView.noteSection.hasNote();
			if (data) {
				AppLogger.debug("EditViewActivity.hasData()", " NOTE EXISTS ");
			}
		} else if (v == activityButton) {
			data = bubbleView.activitySection.hasSelectedActivity();
			if (data) {
				AppLogger.debug("EditViewActivity.hasData()",
						" EXERCISE EXISTS ");
			}
		} else if (v == foodButton) {
			data = bubbleView.foodSection.hasCarbs();
			if (data) {
				AppLogger.debug("EditViewActivity.hasData()", " FOOD EXISTS ");
			}
		} else if (v == medsButton) {
			data = bubbleView.insulinSection.hasInsulin();
			if (data) {
				AppLogger.debug("EditViewActivity.hasData()", " MEDS EXISTS ");
			}
		} else if (v == locationButton) {
			data = bubbleView.locationSection.hasLocation();
			if (data) {
				AppLogger.debug("EditViewActivity.hasData()",
						" LOCATION EXISTS ");
			}
		}
		AppLogger.debug(
				"========================= EditviewActivity.hasData() Ends ======================== ",
				"has Data : " + data);
		return data;
	}

	private boolean isLatestReading() {
		// Newest means the last index in the data manager's list.
		return (currentEvent != null && (index == (dataManager
				.getEventCount() - 1)));
	}

	private boolean isReminderForOtherEvent(EventSet set) {
		// True when no reminder ID is stored or when the stored ID belongs to a different event.
		String prefID = reminderPrefs.getString("eventID", "");
		String eventID = set.getManualReading();
		if (eventID == null || eventID.isEmpty()) {
			eventID = set.getDateTime();
		}
		if (prefID.length() > 0 && prefID.equals(eventID)) {
			return false;
		}
		return true;
	}

	private boolean isWithinFifteenMins() {
		// Whole minutes since the event, rounded down. Example: 15 min 59 s gives 15 and passes,
		// and a future time gives a negative count that also passes.
		long timeMilli = currentEvent.getTimeMillis();
		int mins = (int) ((System.currentTimeMillis() - timeMilli) / 1000 / 60);
		AppLogger.debug("EditviewActivity.isReadingWithinFifteenMins()",
				"mins: " + mins);
		return mins <= 15;
	}

	private boolean isNewOrLatest() {
		// For an index with no event, only a new reading (type 10) counts; otherwise the event
		// must be the newest.
		if (dataManager.getEvent(index) == null) {
			// new reading
			return eventType == 10;
		} else {
			return (index == (dataManager.getEventCount() - 1));
		}
	}

	private boolean canEditPill() {
		// Meter records are always editable; manual ones only while the picker is closed.
		return currentEvent.getRecordType() >= 0 || !dateEditing;
	}

	private void setManualBgUi() {
		// Builds the picker and makes both time areas open it. Opening stores the current time and
		// date position so that a later cancel can restore them.
		createPicker();
		timeContentSmall.setBackground(getResources().getDrawable(
				R.drawable.editview_manual_unselect_bg));
		timeContentSmall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!dateEditing) {
					AnalyticsProxy.sendEventWithProperties(
							getApplicationContext(), "ListView", "EditEntry",
							"DateTime");
					savedDate = pickerCalendar.getTime();
					savedDateIndex = datePicker.getValue();
					pickerContainer.setVisibility(View.VISIBLE);
					pickerContainer.startAnimation(slideInAnimation);
					timeContentSmall.setBackground(getResources().getDrawable(
							R.drawable.editview_manual_select_bg));
					centralNoteView.setVisibility(View.GONE);
					dateEditing = true;
					setUiEnabled(false);
					// The small time area also hides the soft keyboard, which the notes section
					// may have open.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		timeDateContent.setBackground(getResources().getDrawable(
				R.drawable.editview_manual_unselect_bg));
		timeDateContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!dateEditing) {
					AnalyticsProxy.sendEventWithProperties(
							getApplicationContext(), "ListView", "EditEntry",
							"DateTime");
					savedDate = pickerCalendar.getTime();
					savedDateIndex = datePicker.getValue();
					pickerContainer.setVisibility(View.VISIBLE);
					pickerContainer.startAnimation(slideInAnimation);
					timeDateContent.setBackground(getResources().getDrawable(
							R.drawable.editview_manual_select_bg));
					centralNoteView.setVisibility(View.GONE);
					dateEditing = true;
					setUiEnabled(false);

				}
			}
		});
		// Sections are reset so that the manual record starts without leftover entries.
		bubbleView.resetSections();
		logger.logMessage(5, "ANDROID", 27,
				"SYNC :: EditViewActivity :: setManualBGUI :: Completed setting base UI components for Manual BG Reading");
	}

	private void setCurrentItem() {

		logger.logMessage(5, "ANDROID", 27,
				"SYNC :: EditViewActivity :: setCurrentItem :: EventType " + eventType);

		View view = null;

		int index = -1;

		switch (eventType) {

		case 4:
			view = notesButton;
			index = 2;
			break;
		case 6:
			view = foodButton;
			index = 4;
			break;
		case 7:
			view = medsButton;
			index = 5;
			break;
		case 5:
			view = activityButton;
			index = 3;
			break;
		case 13:
			view = locationButton;
			index = 6;
			break;
		case 9:
			view = photoButton;
			index = 1;
			break;
		default:
			bubbleView.setVisibility(View.INVISIBLE);
			notchView.setVisibility(View.INVISIBLE);
			break;
		}

		if (index != -1) {

			if (bigPillShown) {
				showSmallPill();
				refreshBigPill();
			}

			setSelectedRecordImage(view);
			toggleKeyboard(index, View.VISIBLE);
			// -1 as the previous item means no open section has to be closed first.
			bubbleView.setSelectedItem(-1, index);
			notchView.animateToPosition(index, index);
			selectedItem = index;
			selectedView = view;

			centralNoteView.setVisibility(View.GONE);
		}

		bubbleView.loadEntries(currentEvent);
	}

	// Opens the food section after a meal type was chosen on the mealmark screen.
	private void switchItem(int selectedMealType) {
		ImageView food = foodButton;
		int previousItem = 0;
		bubbleView.setVisibility(View.VISIBLE);
		notchView.setVisibility(View.VISIBLE);
		centralNoteView.setVisibility(View.GONE);
		// With a section open, its button returns to filled or plain and its keyboard is hidden
		// before food (tab 4) opens; the notch then moves from that tab.
		if (selectedItem != 0) {
			if (bigPillShown) {
				bottomReminderLayout.setVisibility(View.INVISIBLE);
				showSmallPill();
				refreshBigPill();
			}
			boolean data = hasData(selectedView);
			AppLogger.debug("EditviewActivity.onClick()", "data : " + data);
			if (data) {
				setFilledImage(selectedView);
			} else {
				setOriginalImage(selectedView);
			}
			setSelectedRecordImage(food);
			toggleKeyboard(selectedItem, View.GONE);
			toggleKeyboard(4, View.VISIBLE);
			bubbleView.setSelectedItem(selectedItem, 4);
			previousItem = selectedItem;
		} else {
			if (bigPillShown) {
				bottomReminderLayout.setVisibility(View.INVISIBLE);
				showSmallPill();
				refreshBigPill();
			}
			setSelectedRecordImage(food);
			toggleKeyboard(4, View.VISIBLE);
			bubbleView.setSelectedItem(0, 4);
		}
		notchView.animateToPosition(previousItem, 4);
		pillToggled = true;
		selectedItem = 4;
		selectedView = food;
		updateAllIcons(food);
		// The food section gets the data manager's default food as its base value before the
		// entries are reloaded.
		currentEvent.setBaseValue(DataManager.getInstance().getDefaultFood());
		bubbleView.loadEntries(currentEvent);
	}

	private void setFilledRecordImages() {
		// Greys the button of each record type present when the screen opens: photo (16) and note
		// (4) need text, location (8) must be valid, and the others only need to exist.
		NoteRecord photoRecord = (NoteRecord) currentEvent.getItem(16, 0);
		if (photoRecord != null && photoRecord.hasText()) {
			AppLogger.debug("EditViewActivity.setFilledRecordImages()",
					" PHOTO EXISTS ");
			photoButton.setImageResource(R.drawable.photobtn_grey);
		}
		TextRecord noteRecord = (TextRecord) currentEvent.getItem(4, 0);
		if (noteRecord != null) {
			String noteStr = noteRecord.getText();
			if (noteStr != null && !noteStr.equals("")) {
				AppLogger.debug("EditViewActivity.setFilledRecordImages()",
						" NOTE EXISTS ");
				notesButton.setImageResource(R.drawable.notebtn_grey);
			}
		}

		ExerciseEntry exerciseRecord = (ExerciseEntry) currentEvent.getItem(5, 0);
		if (exerciseRecord != null) {
			AppLogger.debug("EditViewActivity.setFilledRecordImages()",
					" EXERCISE EXISTS ");
			activityButton.setImageResource(R.drawable.activitybtn_grey);
		}

		CarbRecord foodRecord = (CarbRecord) currentEvent.getItem(6, 0);
		if (foodRecord != null) {
			AppLogger.debug("EditViewActivity.setFilledRecordImages()",
					" FOOD EXISTS ");
			foodButton.setImageResource(R.drawable.foodbtn_grey);
		}

		UnitValueRecord medsRecord = (UnitValueRecord) currentEvent.getItem(7, 0);
		if (medsRecord != null) {
			AppLogger.debug("EditViewActivity.setFilledRecordImages()",
					" MEDS EXISTS ");
			medsButton.setImageResource(R.drawable.medsbtn_grey);
		}

		ReadingEntry locationEntry = (ReadingEntry) currentEvent
				.getItem(8, 0);
		if (locationEntry != null && locationEntry.isValid()) {
			AppLogger.debug("EditViewActivity.setFilledRecordImages()",
					" LOCATION EXISTS ");
			locationButton.setImageResource(R.drawable.locationbtn_grey);
		}

	}

	public static void stopCurrentReminders() {
		// Only raises the flag; a ticking timer notices it on its next tick, and if none ticks the
		// flag waits until startReminderTimer clears it.
		reminderCancelled = true;
		DataManager.getInstance().getLogger()
				.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: stopCurrentReminders :: Stop Running Reminder");
	}

	public static void setLocation(ReadingEntry location) {
		if (currentEvent.countItemsOfType(8) == 0) {
			// A place new to the entry is saved with it.
			location.markDirty();
			currentEvent.addItem(location);
		} else {
			// An existing place is filled in only when it is invalid and the new one is valid; a
			// valid stored place is kept.
			ReadingEntry old = (ReadingEntry) currentEvent.getItem(8, 0);
			if (!old.isValid() && location.isValid()) {
				old.mergeFrom(location);
			}
		}
		// Entries are reloaded so the location section shows the result.
		bubbleView.loadEntries(currentEvent);
	}

	private void toggleKeyboard(int index, int isVisible) {
		// Only the notes section (tab 2) uses the keyboard. Focus is requested 300 ms after the
		// keyboard is shown, and hiding uses the note field's window token.
		if (index == 2) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (isVisible == View.VISIBLE) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						bubbleView.noteSection.noteEdit.requestFocus();
					}
				}, 300);
			} else {
				imm.hideSoftInputFromWindow(
						bubbleView.noteSection.noteEdit.getWindowToken(), 0);
			}
		}
	}

	private void togglePillView(int index, View v, boolean showBigPill) {

		AppLogger.debug("EditviewActivity.togglePillView()", "isBigPillShown : "
				+ bigPillShown);
		if (bigPillShown) {
			if (showBigPill) {
				showSmallPill();
			}
			setSelectedRecordImage(v);
			toggleKeyboard(index, View.VISIBLE);
			bubbleView.setSelectedItem(selectedItem, index);
			notchView.animateToPosition(selectedItem, index);
			bottomReminderLayout.setVisibility(View.INVISIBLE);
		} else {
			if (showBigPill) {
				showBigPill();
			}
			boolean data = hasData(v);
			AppLogger.debug("EditviewActivity.togglePillView()", "data : "
					+ data);
			if (data) {
				setFilledImage(v);
			} else {
				setOriginalImage(v);
			}
			// The big pill always collapses the section and brings back the central note.
			if (showBigPill) {
				updateFilledIcon(v);
				bubbleView.setVisibility(View.INVISIBLE);
				notchView.animateToPosition(-1, -1);
				toggleKeyboard(index, View.GONE);
				centralNoteView.setVisibility(View.VISIBLE);
			} else {
				// pillToggled tells whether the section is open, so taps alternate between
				// collapsing and reopening it.
				if (pillToggled) {
					updateFilledIcon(v);
					bubbleView.setVisibility(View.INVISIBLE);
					notchView.animateToPosition(-1, -1);
					toggleKeyboard(index, View.GONE);
					pillToggled = false;
					centralNoteView.setVisibility(View.VISIBLE);
					// Collapsing the food section may bring back the reminder banner for a major
					// index 1 reading no older than 15 minutes. It shows when no reminder ID is
					// stored or the stored countdown has run out, that is, more than COUNTER ms
					// have passed since startTime.
					if (v.getTag().equals(typeFour)) {
						boolean showRemainder = mealmark != null
								&& mealmark.getMajorIndex() == 1
								&& isWithinFifteenMins();
						if (showRemainder) {
							String eventID = reminderPrefs.getString(
									"eventID", "");
							long counter = reminderPrefs.getLong(
									"COUNTER", 0);
							long startTime = reminderPrefs.getLong(
									"startTime",
									System.currentTimeMillis());
							if (eventID.isEmpty()
									|| System.currentTimeMillis()
											- startTime > counter) {
								bottomReminderLayout
										.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					setSelectedRecordImage(v);
					toggleKeyboard(index, View.VISIBLE);
					bubbleView.setSelectedItem(selectedItem, index);
					notchView.animateToPosition(selectedItem, index);
					bottomReminderLayout.setVisibility(View.INVISIBLE);
					pillToggled = true;
				}
			}
		}
		refreshBigPill();
	}

	private void updateFilledIcon(View v) {
		// Sets only the given button to grey or plain by whether its section holds data.
		if (v == notesButton) {
			boolean noteExists = bubbleView.noteSection.hasNote();
			if (noteExists) {
				AppLogger.debug("EditViewActivity.fillRecordFromBV()",
						" NOTE EXISTS ");
				notesButton.setImageResource(R.drawable.notebtn_grey);
			} else {
				notesButton.setImageResource(R.drawable.notebtn);
			}
		}
		if (v == activityButton) {
			boolean activityExists = bubbleView.activitySection.hasSelectedActivity();
			if (activityExists) {
				AppLogger.debug("EditViewActivity.fillRecordFromBV()",
						" EXERCISE EXISTS "
								+ bubbleView.activitySection
										.getSelectedAct());
				activityButton.setImageResource(R.drawable.activitybtn_grey);
			} else {
				activityButton.setImageResource(R.drawable.activitybtn);
			}
		}
		if (v == photoButton) {
			boolean photoExists = bubbleView.photoSection.hasPhoto();
			if (photoExists) {
				AppLogger.debug("EditViewActivity.fillRecordFromBV()",
						" hasphoto");
				photoButton.setImageResource(R.drawable.photobtn_grey);
			} else {
				photoButton.setImageResource(R.drawable.photobtn);
			}
		}
		if (v == foodButton) {
			boolean foodExists = bubbleView.foodSection.hasCarbs();
			if (foodExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" FOOD exists ");
				foodButton.setImageResource(R.drawable.foodbtn_grey);
			} else {
				foodButton.setImageResource(R.drawable.foodbtn);
			}
		}
		if (v == medsButton) {
			boolean medsExists = bubbleView.insulinSection.hasInsulin();
			if (medsExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" MEDS exists ");
				medsButton.setImageResource(R.drawable.medsbtn_grey);
			} else {
				medsButton.setImageResource(R.drawable.medsbtn);
			}
		}
		if (v == locationButton) {
			boolean locationExists = bubbleView.locationSection.hasLocation();
			if (locationExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" has Location ");
				locationButton.setImageResource(R.drawable.locationbtn_grey);
			} else {
				locationButton.setImageResource(R.drawable.locationbtn);

			}

		}

	}

	private void updateAllIcons(View v) {
		// Refreshes every button except the given one, which keeps its selected image.
		if (v != notesButton) {
			boolean noteExists = bubbleView.noteSection.hasNote();
			if (noteExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" NOTE EXISTS : " + bubbleView.noteSection.getNote());
				notesButton.setImageResource(R.drawable.notebtn_grey);
			} else {
				notesButton.setImageResource(R.drawable.notebtn);
			}
		}
		if (v != activityButton) {
			boolean activityExists = bubbleView.activitySection.hasSelectedActivity();
			if (activityExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" EXERCISE EXISTS "
								+ bubbleView.activitySection
										.getSelectedAct());
				activityButton.setImageResource(R.drawable.activitybtn_grey);
			} else {
				activityButton.setImageResource(R.drawable.activitybtn);
			}
		}
		if (v != photoButton) {
			boolean photoExists = bubbleView.photoSection.hasPhoto();
			if (photoExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" hasphoto() : "
								+ bubbleView.photoSection.getPhoto()
										.hasText());
				photoButton.setImageResource(R.drawable.photobtn_grey);
			} else {
				photoButton.setImageResource(R.drawable.photobtn);
			}
		}
		if (v != foodButton) {
			boolean foodExists = bubbleView.foodSection.hasCarbs();
			if (foodExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" FOOD has food  ");
				foodButton.setImageResource(R.drawable.foodbtn_grey);
			} else {
				foodButton.setImageResource(R.drawable.foodbtn);
			}
		}
		if (v != medsButton) {
			boolean medsExists = bubbleView.insulinSection.hasInsulin();
			if (medsExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" has MEDS ");
				medsButton.setImageResource(R.drawable.medsbtn_grey);
			} else {
				medsButton.setImageResource(R.drawable.medsbtn);
			}
		}
		if (v != locationButton) {
			boolean locationExists = bubbleView.locationSection.hasLocation();
			if (locationExists) {
				AppLogger.debug("EditViewActivity.fillRecordImages()",
						" has Location ");
				locationButton.setImageResource(R.drawable.locationbtn_grey);
			} else {
				locationButton.setImageResource(R.drawable.locationbtn);
			}
		}
	}

	private void setSelectedRecordImage(View v) {
		// Selected image for the button of the open section.
		AppLogger.debug("EditviewActivity.setSelectedRecordImage()", " v : "
				+ v);
		if (v == photoButton) {
			photoButton.setImageResource(R.drawable.photobtn_selected);
		} else if (v == notesButton) {
			AppLogger.debug(
					" EditviewActivity.setSelectedRecordImage() notes", "");
			notesButton.setImageResource(R.drawable.notebtn_selected);
		} else if (v == activityButton) {
			activityButton
					.setImageResource(R.drawable.activitybtn_selected);
		} else if (v == foodButton) {
			foodButton.setImageResource(R.drawable.foodbtn_selected);
		} else if (v == medsButton) {
			medsButton.setImageResource(R.drawable.medsbtn_selected);
		} else if (v == locationButton) {
			locationButton
					.setImageResource(R.drawable.locationbtn_selected);
		}
	}

	private void setFilledImage(View v) {
		// Grey image marks a section that holds data.
		AppLogger.debug("EditviewActivity.setFilledRecordImage()", " v : " + v);
		if (v == photoButton) {
			photoButton.setImageResource(R.drawable.photobtn_grey);
		} else if (v == notesButton) {
			AppLogger.debug(
					" EditviewActivity.setFilledRecordImage() notes", "");
			notesButton.setImageResource(R.drawable.notebtn_grey);
		} else if (v == activityButton) {
			activityButton
					.setImageResource(R.drawable.activitybtn_grey);
		} else if (v == foodButton) {
			foodButton.setImageResource(R.drawable.foodbtn_grey);
		} else if (v == medsButton) {
			medsButton.setImageResource(R.drawable.medsbtn_grey);
		} else if (v == locationButton) {
			locationButton
					.setImageResource(R.drawable.locationbtn_grey);
		}
	}

	private void showBigPill() {
		// Swaps in the big pill container. Levels 3 and 4 replace the icon, value and unit with
		// the high (4) or low (3) text and a lock. It ends by writing the event time into the big
		// pill's labels.
		pillViewBig.setVisibility(View.VISIBLE);
		pillView.setVisibility(View.GONE);
		int level = DataManager.getInstance().getEventLevel(currentEvent);
		if (level == 4 || level == 3) {
			bigPillIcon.setVisibility(View.GONE);
			bigReadingText.setVisibility(View.GONE);
			bigUnitLayout.setVisibility(View.GONE);
			bigLowHighText.setVisibility(View.VISIBLE);
			bigLockIcon.setVisibility(View.VISIBLE);
			if (level == 4) {
				bigLowHighText.setText(getString(R.string.comm_hibtn));
			} else {
				bigLowHighText.setText(getString(R.string.comm_lobtn));
			}
		} else {
			bigLowHighText.setVisibility(View.GONE);
			bigLockIcon.setVisibility(View.GONE);
		}
		bigPillShown = true;
		updateDateTime(true);
	}

	private void showSmallPill() {
		// Same as showBigPill for the small container, writing the time into the small labels.
		pillViewBig.setVisibility(View.GONE);
		pillView.setVisibility(View.VISIBLE);
		int level = DataManager.getInstance().getEventLevel(currentEvent);
		if (level == 4 || level == 3) {
			smallPillIcon.setVisibility(View.GONE);
			smallReadingText.setVisibility(View.GONE);
			smallUnitLayout.setVisibility(View.GONE);
			smallLowHighText.setVisibility(View.VISIBLE);
			smallLockIcon.setVisibility(View.VISIBLE);
			if (level == 4) {
				smallLowHighText.setText(getString(R.string.comm_hibtn));
			} else {
				smallLowHighText.setText(getString(R.string.comm_lobtn));
			}
		} else {
			smallLowHighText.setVisibility(View.GONE);
			smallLockIcon.setVisibility(View.GONE);
		}
		bigPillShown = false;
		updateDateTime(false);
	}

	private void updateDateTime(boolean isBigPill) {
		TextView dateTV;
		TextView timeTV;
		TextView ampmTV;
		if (isBigPill) {
			dateTV = dateBigPill;
			timeTV = timeBigPill;
			ampmTV = ampmBigPill;
		} else {
			dateTV = dateTextView;
			timeTV = timeTextView;
			ampmTV = ampmTextView;
		}
		// The default locale is switched to the app locale only around the formatting and is
		// restored afterwards.
		Locale language = Locale.getDefault();
		Locale.setDefault(dataManager.getLocale());
		Calendar eventCal = Calendar.getInstance();
		eventCal.setTimeInMillis(currentEvent.getTimeMillis());
		setDateText(isBigPill, dateTV, eventCal);
		setTimeText(timeTV, ampmTV, eventCal);
		Locale.setDefault(language);
	}

	private void setTimeText(TextView timeTV, TextView ampmTV, Calendar calendar) {
		// 12-hour: hour 0 shows as 12 and hours are space-padded to two characters. Example: 21:05
		// gives " 9:05" plus the locale's PM string. 24-hour pads the same way and hides the AM/PM
		// view.
		if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
			int hour = calendar.get(Calendar.HOUR);
			int minutes = calendar.get(Calendar.MINUTE);
			String sHour = String.format("%2d", hour == 0 ? 12 : hour);
			String sMin = String.format("%02d", minutes);
			timeTV.setText(sHour + ":" + sMin);
			String amPmStrings[] = new DateFormatSymbols(DataManager.getInstance()
					.getLocale()).getAmPmStrings();
			int amPMIndex = calendar.get(Calendar.AM_PM);
			String amPMStr = amPmStrings[amPMIndex];
			ampmTV.setText(amPMStr);
			ampmTV.setVisibility(View.VISIBLE);
		} else {
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);
			String sHour = String.format("%2d", hour);
			String sMin = String.format("%02d", minutes);
			timeTV.setText(sHour + ":" + sMin);
			ampmTV.setVisibility(View.INVISIBLE);
		}
	}

	private void setDateText(boolean isBigPill, TextView dateTV,
			Calendar calendar) {
		if (currentEvent != null) {
			currentEvent.getRecordType();
		}
		Locale language = Locale.getDefault();
		Locale.setDefault(DataManager.getInstance().getLocale());
		// Weekday and date without the year; the small pill abbreviates both weekday and month.
		int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR
				| DateUtils.FORMAT_SHOW_DATE;
		if (!isBigPill) {
			flag |= DateUtils.FORMAT_ABBREV_WEEKDAY
					| DateUtils.FORMAT_ABBREV_MONTH;
		}
		dateTV.setText(DateUtils.formatDateTime(appContext,
				calendar.getTimeInMillis(), flag));
		Locale.setDefault(language);
	}

	protected void updateDoneVisibility() {
		// Only new readings toggle Done: it is shown once there is a value or any section entry
		// and hidden otherwise.
		if (eventType == 10) {
			if (canShowBigPill()) {
				if (doneTextView.getVisibility() == View.GONE) {
					doneTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (doneTextView.getVisibility() == View.VISIBLE) {
					doneTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void setBottomReminderVisible(boolean visible) {
		// true shows the duration options and hides the countdown; false shows the countdown and
		// forces the whole banner visible.
		TextView setReminderTextView = (TextView) findViewById(R.id.bottomReminderSetReminderTextView);
		LinearLayout reminderOptions = (LinearLayout) findViewById(R.id.bottomReminderOptions);
		LinearLayout reminderInProgress = (LinearLayout) findViewById(R.id.bottomReminderInProgress);
		if (visible) {
			setReminderTextView.setVisibility(View.VISIBLE);
			reminderOptions.setVisibility(View.VISIBLE);
			fifteenMinReminder.setVisibility(View.VISIBLE);
			thirtyMinReminder.setVisibility(View.VISIBLE);
			oneHourReminder.setVisibility(View.VISIBLE);
			twoHourReminder.setVisibility(View.VISIBLE);
			// Listeners are attached again each time the options come back.
			setReminderListeners();
			reminderInProgress.setVisibility(View.GONE);
		} else {
			setReminderTextView.setVisibility(View.GONE);
			reminderOptions.setVisibility(View.GONE);
			fifteenMinReminder.setVisibility(View.GONE);
			thirtyMinReminder.setVisibility(View.GONE);
			oneHourReminder.setVisibility(View.GONE);
			twoHourReminder.setVisibility(View.GONE);
			reminderInProgress.setVisibility(View.VISIBLE);
			bottomReminderLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setOriginalImage(View v) {
		AppLogger.debug(" =============== EditviewActivity.setOriginalImage() =================== ", "");
		if (v == photoButton) {
			photoButton.setImageResource(R.drawable.photobtn);
		} else if (v == notesButton) {
			notesButton.setImageResource(R.drawable.notebtn);
		} else if (v == activityButton) {
			activityButton.setImageResource(R.drawable.activitybtn);
		} else if (v == foodButton) {
			foodButton.setImageResource(R.drawable.foodbtn);
		} else if (v == medsButton) {
			medsButton.setImageResource(R.drawable.medsbtn);
		} else if (v == locationButton) {
			locationButton.setImageResource(R.drawable.locationbtn);
		}
	}

	private void showMealPrompt() {
		// Not cancelable. Yes stores autoPrompt 1 and mmpagestatus 1, No stores 2 and 0. Both mark
		// the prompt as shown and then ask the framework for the app settings.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.onyx_mealprompt_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.question1))
				.setTypeface(UiMetrics.getInstance(this).mediumTypeface);
		Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
		yesBtn.setTypeface(UiMetrics.getInstance(this).proximaTypeface);
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = onyxPrefs.edit();
				edit.putInt("autoPrompt", 1);
				edit.commit();
				DataManager.getInstance().getLogger().setAppSetting("setMMPSavePopupStatus", Integer.toString(1));
				dialog.dismiss();
				writeToFramework("setmmpagestatus", "1");
				writeToFramework("get-app-setting", "");
			}
		});
		Button noBtn = (Button) dialog.findViewById(R.id.btn_no);
		noBtn.setTypeface(UiMetrics.getInstance(this).proximaTypeface);
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = onyxPrefs.edit();
				edit.putInt("autoPrompt", 2);
				edit.commit();
				DataManager.getInstance().getLogger().setAppSetting("setMMPSavePopupStatus", Integer.toString(1));
				dialog.dismiss();
				writeToFramework("setmmpagestatus", "0");
				writeToFramework("get-app-setting", "");
			}
		});
		dialog.show();
	}

	private void showManualConfirm() {

		final Dialog dialog = new Dialog(EditviewActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.editview_confirm_manual_entry);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);
		LinearLayout waterMarkPill = (LinearLayout) dialog
				.findViewById(R.id.pill);
		ImageView mealmarkIV = (ImageView) waterMarkPill
				.findViewById(R.id.pill_mealmark);
		OnyxTextView reading = (OnyxTextView) waterMarkPill
				.findViewById(R.id.readingValue);
		RelativeLayout pill = (RelativeLayout) waterMarkPill
				.findViewById(R.id.confirmpill);
		// The pill value and meal icon use the white theme inside the dialog.
		setPillValue(reading, pill, true);
		setMealIcon(mealmarkIV, true, true);
		TextView dateTime = (OnyxTextView) dialog.findViewById(R.id.dateTime);

		StringBuilder builder = new StringBuilder();
		// The text copies the labels of the pill on screen for a new or newest reading, and
		// otherwise the small pill's labels; the 12-hour form adds the AM/PM text.
		if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
			if (isNewOrLatest()) {
				if (pillViewBig.getVisibility() != View.GONE) {
					builder.append(dateBigPill.getText()).append(", ");
					builder.append(timeBigPill.getText()).append(" ");
					builder.append(ampmBigPill.getText());
				} else {
					builder.append(dateTextView.getText()).append(", ");
					builder.append(timeTextView.getText()).append(" ");
					builder.append(ampmTextView.getText());
				}
			} else {
				builder.append(dateTextView.getText()).append(", ");
				builder.append(timeTextView.getText()).append(" ");
				builder.append(ampmTextView.getText());
			}
		} else {
			if (isNewOrLatest()) {
				if (pillViewBig.getVisibility() != View.GONE) {
					builder.append(dateBigPill.getText()).append(", ");
					builder.append(timeBigPill.getText());
				} else {
					builder.append(dateTextView.getText()).append(", ");
					builder.append(timeTextView.getText()).append(" ");
					builder.append(ampmTextView.getText());
				}
			} else {
				builder.append(dateTextView.getText()).append(", ");
				builder.append(timeTextView.getText());
			}
		}

		dateTime.setText(builder.toString());

		final Button cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
		final Typeface mAvenirMedium = UiMetrics.getInstance(this).proximaTypeface;
		cancelButton.setTypeface(mAvenirMedium, Typeface.BOLD);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final Button okButton = (Button) dialog.findViewById(R.id.okBtn);
		okButton.setTypeface(mAvenirMedium, Typeface.BOLD);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// confirmSave may stop at the critical prompt, but the manual reading status is
				// cleared and any open swipe row reset either way.
				confirmSave();
				((MainActivity) logger).setManualReadingStatus(false);
				if (DeleteRowManager.getInstance().getOpenState()) {
					DeleteRowManager.getInstance().setOpenState(false);
					DeleteRowManager.getInstance().setLastIndex(-1);
				}
			}
		});
		dialog.show();
	}

	public void saveAndFinish() {
		// Saves the section entries into the event and adds a new reading to the data manager. It
		// sends each modified record type to the framework and returns RESULT_OK with the index,
		// event type and modified map.
		bubbleView.saveEntries();

		if (eventType == 10) {
			index = dataManager.addEvent(currentEvent);
		}

		// An existing event whose time or reading changed is reported as type 2.
		if (!(eventType == 10)
				&& (originalTimestamp != currentEvent.getTimeMillis() || originalReading != readingValue)) {
			eventType = 2;
		}

		ArrayList<PersistentRecord> items = currentEvent.getItems();

		// Locations among the items are written before the records are saved.
		dataManager.writeLocations(items);

		modifiedTypes = new LinkedHashMap<Integer, Boolean>();
		for (PersistentRecord record : items) {
			if (record.isModified()) {
				modifiedTypes.put(record.getType(), record.isModified());
			}
		}
		// Other carbs and the carb total are values of the event itself, saved with the carb record
		// (type 6); EventSet.setValues flags their change with the travel marker.
		if (currentEvent.isTravelMarker()) {
			modifiedTypes.put(6, true);
		}
		// Each modified type is saved to the core, in item order: the reading (type 1) comes first,
		// so a new manual record exists before its other items are stored against its time.
		for (Integer type : modifiedTypes.keySet()) {
			writeToFramework("save-record", currentEvent.buildRecordString(type));
		}
		Bundle bundle = new Bundle();

		bundle.putSerializable("modified", modifiedTypes);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("index", index);
		returnIntent.putExtra("EventType", eventType);
		returnIntent.putExtras(bundle);
		setResult(Activity.RESULT_OK, returnIntent);
		((MainActivity) logger).setManualReadingStatus(false);
		finish();
	}

	protected void showPromptDialog(int flag) {
		// Flag 1 is the first-manual-entry notice; its OK stores CustomAlertButtonClicked and
		// firstManualPrompt. Flag 2 is the future date/time notice. Flags 3 and 4 are the high and
		// low critical prompts, with Cancel and an OK that saves.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);
		TextView titleTv = (TextView) dialog.findViewById(R.id.txt_title);
		TextView msgTv = (TextView) dialog.findViewById(R.id.txt_msg);
		final Typeface mAvenirReg = UiMetrics.getInstance(this).lightTypeface;
		final Typeface mAvenirMedium = UiMetrics.getInstance(this).mediumTypeface;
		titleTv.setTypeface(mAvenirMedium, Typeface.BOLD);
		msgTv.setTypeface(mAvenirMedium);
		if (flag == 1) {
			titleTv.setText(this.getResources().getString(
					R.string.comm_manualentrytxt));
			// When a third-party app exists, a second paragraph about manual entry there is added.
			String msg = isThirdPartyExist() ? this.getResources().getString(
					R.string.comm_manuallytxt)
					+ "\n\n"
					+ this.getResources().getString(
							R.string.comm_manualenteryavailableonapp)
					: this.getResources().getString(
							R.string.comm_manuallytxt);
			msgTv.setText(msg);

			final Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
			yesBtn.setText(this.getResources().getString(android.R.string.ok));
			yesBtn.setTypeface(mAvenirReg);
			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataManager.getInstance().getLogger().setAppSetting("CustomAlertButtonClicked", Integer.toString(1));
					SharedPreferences.Editor edit = onyxPrefs.edit();
					edit.putInt("firstManualPrompt", 1);
					edit.commit();
					dialog.dismiss();
				}
			});
			final Button noBtn = (Button) dialog.findViewById(R.id.btn_no);
			noBtn.setVisibility(View.GONE);
			View view = dialog.findViewById(R.id.btnline);
			view.setVisibility(View.GONE);
		} else if (flag == 2) {
			titleTv.setText(this.getResources().getString(
					R.string.editviewmanualfuturetimedatehdr));
			String msg = this.getResources().getString(
					R.string.editviewmanualfuturetimedatetxt);
			msgTv.setTypeface(mAvenirMedium);
			msgTv.setText(msg);

			final Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
			yesBtn.setText(this.getResources().getString(android.R.string.ok));
			yesBtn.setTypeface(mAvenirReg);
			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			final Button noBtn = (Button) dialog.findViewById(R.id.btn_no);
			noBtn.setVisibility(View.GONE);
			View view = dialog.findViewById(R.id.btnline);
			view.setVisibility(View.GONE);
		} else {
			titleTv.setText(this.getResources().getString(
					R.string.comm_criticalvalue));
			if (flag == 3) {
				AnalyticsProxy.sendEventWithProperties(this, "EditEntry",
						"CriticalPopup", "High");
				msgTv.setText(this.getResources().getString(
						R.string.editviewmanualcriticalvaluehightxt));
			} else {
				AnalyticsProxy.sendEventWithProperties(this, "EditEntry",
						"CriticalPopup", "Low");
				msgTv.setText(this.getResources().getString(
						R.string.editviewmanualcriticalvaluelowtxt));
			}

			// In the critical prompts the yes button acts as Cancel and the no button as OK.
			final Button cancelButton = (Button) dialog
					.findViewById(R.id.btn_yes);
			cancelButton.setText(this.getResources().getString(
					R.string.comm_cancelbtn));
			cancelButton.setTypeface(mAvenirReg);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});

			final Button yesBtn = (Button) dialog.findViewById(R.id.btn_no);
			yesBtn.setText(this.getResources().getString(android.R.string.ok));
			yesBtn.setTypeface(mAvenirReg);
			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					saveAndFinish();
				}
			});
		}
		dialog.show();
	}

	private void refreshMealIcon() {
		// Icon of the pill on screen: the big pill uses large icons, the small pill small ones.
		if (bigPillShown) {
			setMealIcon(bigPillIcon, true, false);
		} else {
			setMealIcon(smallPillIcon, false, false);
		}
	}

	private void setMealIcon(ImageView iconView, boolean isLarge, boolean whiteTheme) {
		// Levels 3 and 4 leave the icon untouched. Major indices 1, 2 and 3 pick their icon by
		// size and theme. A null mealmark, index 0, 7 or any other value hides the icon.
		int level = DataManager.getInstance().getEventLevel(currentEvent);
		if (level != 4 && level != 3) {
			if (mealmark != null && mealmark.getMajorIndex() != 0
					&& mealmark.getMajorIndex() != 7) {
				int icon = 0;
				if (mealmark.getMajorIndex() == 1) {
					if (isLarge) {
						if (whiteTheme) {
							icon = R.drawable.ic_pre_apple_black;
						} else {
							icon = R.drawable.pre_apple_white_big;
						}
					} else {
						icon = R.drawable.pre_apple_white;
					}
				} else if (mealmark.getMajorIndex() == 2) {
					if (isLarge) {
						if (whiteTheme) {
							icon = R.drawable.ic_post_apple_black;
						} else {
							icon = R.drawable.post_apple_white_big;
						}
					} else {
						icon = R.drawable.post_apple_white;
					}
				} else if (mealmark.getMajorIndex() == 3) {

					if (isLarge) {
						if (whiteTheme) {
							icon = R.drawable.ic_fasting_black;
						} else {
							icon = R.drawable.fastingicon_big;
						}
					} else {
						icon = R.drawable.fastingicon;
					}

				}
				if (icon != 0) {
					iconView.setImageDrawable(getResources().getDrawable(icon));
					iconView.setVisibility(View.VISIBLE);
					return;
				}
			}
			iconView.setVisibility(View.INVISIBLE);
		}
	}

	public void openMealmarkIfAllowed() {
		// Opens the mealmark screen with edit type 2 unless the level is 3 or 4.
		int level = DataManager.getInstance().getEventLevel(currentEvent);
		if (level != 4 && level != 3) {
			openMealmarkActivity(2);
		}
	}

	protected void openMealmark() {
		// Edit type 1, used by pill taps and the delayed auto-open.
		openMealmarkActivity(1);
	}

	protected void openMealmarkActivity(int editType) {

		if (currentEvent != null) {
			Intent i = new Intent(EditviewActivity.this,
					MealmarkActivity.class);
			i.putExtra("Reading value", readingValue);
			if (mealmark != null) {
				i.putExtra("MealmarkType", mealmark.getMajorIndex());
				i.putExtra("MealType", mealmark.getMinorIndex());
			}
			i.putExtra("ReadingType", currentEvent.getRecordType());
			i.putExtra("index", index);
			i.putExtra("ReadingTimeAndDate", currentEvent.getTimeMillis());
			i.putExtra("EditType", editType);

			// A pending fasting mealmark on its original day sends count 0 instead of the day's
			// count.
			if (fastingPending) {
				i.putExtra("ReadingFastingCount", 0);
			} else {
				i.putExtra("ReadingFastingCount", fastingCount);
			}

			startActivityForResult(i, 0);
			overridePendingTransition(R.anim.mealmark_in, 0);
			DataManager.getInstance().getLogger()
					.logMessage(0, "ANDROID", 28, "Navigating to Mealmark Screen ");
		}
	}

	public int getCountOfFastingOfTheDay(String dateString) {
		return Middleware.get(this).getCountOfFastingOfTheDay(dateString);
	}

	public String formatPickerDate(String dateStr) {
		// Non-Chinese labels longer than 6 characters lose their last 5 characters, and then a
		// trailing comma too. Example: a 16-character label ending in a comma, a space and a
		// four-digit year keeps 11 characters, which end in the comma, so 10 remain. Chinese
		// labels lose their first 5 characters; out-of-range indexes leave the input.
		String date = "";
		try {
			date = dateStr;
			boolean isChinese = AppUtils.getLanguageCode(this).startsWith("zh");
			if (isChinese) {
				StringBuilder builder = new StringBuilder();
				int len = date.length();
				date = builder.append(date.subSequence(5, len)).toString();
			} else {
				int length = date.length();
				int lenDiff = length - 6;
				if (lenDiff > 0) {
					StringBuilder builder = new StringBuilder();
					date = builder.append(date.subSequence(0, length - 5))
							.toString();
					if (date.endsWith(",")) {
						builder = new StringBuilder();
						date = builder.append(date.subSequence(0, length - 6))
								.toString();
					}
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			AppLogger.debug("", e.toString());
		}

		return date;
	}

	public String formatPickerTime(String dateStr) {
		// Non-Chinese labels longer than 6 characters are cut at their last space, and a trailing
		// comma is removed, which drops a final year. Chinese labels lose their first 5 characters
		// and get a comma before the last 3. A failure leaves the input unchanged.
		String date = "";
		String reqdPart = "";
		date = dateStr;
		int lastSpace = date.lastIndexOf(" ");
		boolean isChinese = AppUtils.getLanguageCode(this).startsWith("zh");
		if (isChinese) {
			try {
				StringBuilder builder = new StringBuilder();
				int len = date.length();
				String reqdPart2 = date.substring(5, len - 3);
				reqdPart = builder.append(reqdPart2).append(",").toString();
				String reqdPart3 = date.substring(len - 3, len);
				reqdPart = builder.append(reqdPart3).toString();
				date = reqdPart;
			} catch (StringIndexOutOfBoundsException e) {
				AppLogger.debug("", e.toString());
			}
		} else {
			int length = date.length();
			int lenDiff = length - 6;
			if (lenDiff > 0) {
				StringBuilder builder = new StringBuilder();
				if (lastSpace >= 0) {
					reqdPart = builder.append(date.subSequence(0, lastSpace))
							.toString();
					if (reqdPart.endsWith(",")) {
						AppLogger.debug("", " " + reqdPart.length());
						builder = new StringBuilder();
						reqdPart = builder.append(reqdPart.subSequence(0,
								reqdPart.length() - 1)).toString();
						date = reqdPart;
					} else {
						date = reqdPart;
					}
				}
			}
		}
		return date;
	}

	protected void createPicker() {

		int padding = 10;
		int dppadding = UiMetrics.getInstance(this).dp(padding);

		pickerContainer = new LinearLayout(EditviewActivity.this);
		pickerContainer.setOrientation(LinearLayout.VERTICAL);

		TextView btnDone = new TextView(EditviewActivity.this);

		btnDone.setText(getResources().getString(R.string.comm_donebtn));
		btnDone.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP,
				getResources().getInteger(
						R.integer.edit_picker_done_fontsize_in_bubble));
		btnDone.setPadding(dppadding, dppadding, dppadding, dppadding);

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done only acts while editing; the central note stays hidden when a section is
				// open over the pill.
				if (dateEditing) {
					finishDateEdit(true);
					centralNoteView.setVisibility(View.VISIBLE);
					if (pillToggled) {
						centralNoteView.setVisibility(View.GONE);
					}
				}
			}
		});

		pickerCancelText = new TextView(EditviewActivity.this);

		pickerCancelText.setText(getResources().getString(
				R.string.comm_cancelbtn));
		pickerCancelText.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP,
				getResources().getInteger(
						R.integer.edit_picker_done_fontsize_in_bubble));
		pickerCancelText.setPadding(dppadding, dppadding, dppadding, dppadding);

		pickerCancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dateEditing) {
					finishDateEdit(false);
					centralNoteView.setVisibility(View.VISIBLE);
					if (pillToggled) {
						centralNoteView.setVisibility(View.GONE);
					}

				}
			}
		});

		RelativeLayout pickerDoneContainer = new RelativeLayout(
				EditviewActivity.this);
		pickerDoneContainer.setBackgroundColor(getResources().getColor(
				R.color.editivew_add_activity_pickertop_bg));

		pickerDoneContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_START);
		pickerDoneContainer.addView(pickerCancelText, params);

		params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_END);
		pickerDoneContainer.addView(btnDone, params);

		View line = new View(EditviewActivity.this);
		line.setBackgroundColor(getResources().getColor(
				R.color.editivew_add_activity_picker_linecolor));
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
		line.setLayoutParams(params3);

		LinearLayout pickerSubContainer = new LinearLayout(
				EditviewActivity.this);
		pickerSubContainer.setBackgroundColor(getResources().getColor(
				R.color.editivew_add_activity_pickerbottom_bg));
		pickerSubContainer.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0);
		params2.weight = 1;
		pickerSubContainer.setLayoutParams(params2);
		// initPickers must run before the wheels are built, because it creates pickerCalendar and
		// the label arrays.
		initPickers();

		AppUtils.getDeviceConfig(EditviewActivity.this);
		datePicker = new NumberPicker(EditviewActivity.this);
		datePicker.setMaxValue(shortDateLabels.length - 1);
		datePicker.setMinValue(0);
		datePicker.setDisplayedValues(shortDateLabels);
		datePicker.setWrapSelectorWheel(false);
		datePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Moves the calendar by the number of days stepped, so the time of day is kept.
		datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

				pickerCalendar.add(Calendar.DATE, newVal - oldVal);
				dateTextView.setText(formatPickerDate(shortDateLabels[newVal]));
				dateBigPill.setText(formatPickerTime(dateLabels[newVal]));
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: createPicker :: Value change in date picker, newVal : "
								+ newVal);
			}
		});
		datePicker.setValue(defaultDateIndex);

		pickerRow = new LinearLayout(EditviewActivity.this);
		pickerRow.setOrientation(LinearLayout.HORIZONTAL);
		pickerRow.setWeightSum(1);
		pickerRow.setGravity(Gravity.CENTER);
		pickerRow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		pickerRow.addView(datePicker, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
		pickerSubContainer.addView(pickerRow);

		hourPicker = new NumberPicker(EditviewActivity.this);
		if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
			hourPicker.setMaxValue(hourLabels12.length - 1);
			hourPicker.setMinValue(0);
			hourPicker.setDisplayedValues(hourLabels12);
			hourPicker.setWrapSelectorWheel(false);
			hourPicker
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			hourPicker.setValue(pickerCalendar.get(Calendar.HOUR));

		} else {
			hourPicker.setMaxValue(hourLabels24.length - 1);
			hourPicker.setMinValue(0);
			hourPicker.setDisplayedValues(hourLabels24);
			hourPicker.setWrapSelectorWheel(false);
			hourPicker
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			hourPicker.setValue(pickerCalendar.get(Calendar.HOUR_OF_DAY));
		}

		// Hour and minute changes go through setPickerTime, which also updates the time label.
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				setPickerTime(newVal, 1);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: createPicker :: Value change in Hr time picker, newVal : "
								+ newVal);
			}
		});

		minutePicker = new NumberPicker(EditviewActivity.this);
		minutePicker.setMaxValue(minuteLabels.length - 1);
		minutePicker.setMinValue(0);
		minutePicker.setDisplayedValues(minuteLabels);
		minutePicker.setWrapSelectorWheel(false);
		minutePicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minutePicker.setValue(pickerCalendar.get(Calendar.MINUTE));
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				setPickerTime(newVal, 2);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: createPicker :: Value change in Min time picker, newVal : "
								+ newVal);
			}
		});

		ampmPicker = new NumberPicker(EditviewActivity.this);
		ampmPicker.setMaxValue(amPmLabels.length - 1);
		ampmPicker.setMinValue(0);
		ampmPicker.setDisplayedValues(amPmLabels);
		ampmPicker.setWrapSelectorWheel(false);
		ampmPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		ampmPicker.setValue(pickerCalendar.get(Calendar.AM_PM));
		ampmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// AM/PM sets the calendar field directly and updates both pills' AM/PM labels.
				pickerCalendar.set(Calendar.AM_PM, newVal);
				ampmTextView.setText(amPmLabels[newVal]);
				ampmBigPill.setText(amPmLabels[newVal]);
				logger.logMessage(5, "ANDROID", 27,
						"SYNC :: EditViewActivity :: createPicker :: Value change in AM/PM time picker, newVal : "
								+ newVal);
			}
		});

		// Width weights are 0.5 for the date wheel, then 0.20, 0.15 and 0.15 (hour, minute, AM/PM)
		// in 12-hour mode or 0.25 and 0.25 in 24-hour mode.
		if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
			pickerRow.addView(hourPicker, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.20f));
			pickerRow.addView(minutePicker, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.15f));
			pickerRow.addView(ampmPicker, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.15f));
		} else {
			pickerRow.addView(hourPicker, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.25f));
			pickerRow.addView(minutePicker, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.25f));
		}

		pickerContainer.addView(pickerDoneContainer);
		pickerContainer.addView(line);
		pickerContainer.addView(pickerSubContainer);

		bottomPicker.addView(pickerContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, pickerHeight));
		pickerContainer.setVisibility(View.GONE);
	}

	private void initPickers() {
		// Fills 200 date labels around the event's date and sets defaultDateIndex to the event's
		// position, so the wheel can reach both older dates and today.
		Calendar todayCal = Calendar.getInstance();
		Calendar eventCal = Calendar.getInstance();
		eventCal.setTimeInMillis(currentEvent.getTimeMillis());
		pickerCalendar = Calendar.getInstance();
		pickerCalendar.setTimeInMillis(currentEvent.getTimeMillis());
		dateLabels = new String[200];
		shortDateLabels = new String[200];
		// Whole days between now and the event, rounded down; 30 hours gives 1.
		long diff = todayCal.getTimeInMillis() - eventCal.getTimeInMillis();
		long days = diff / (1000 * 60 * 60 * 24);
		// Past event: the labels run up to days after it, capped at 100 for events older than 200
		// days. Example: 3 days ago gives futureDays 197. Indices 0 to 196 hold offsets -196 to 0,
		// with the event's date at index 196 as the default, and indices 197 to 199 hold offsets 1
		// to 3.
		if (days > 0) {
			int daysAfter;
			if (days > 200) {
				daysAfter = 100;
			} else {
				daysAfter = (int) days;
			}
			int futureDays = 200 - daysAfter;
			for (int j = 0; j < futureDays; j++) {
				dateLabels[j] = formatDate(eventCal, -(futureDays - j - 1),
						false);
				shortDateLabels[j] = formatDate(eventCal,
						-(futureDays - j - 1), true);
			}
			for (int j = futureDays; j < 200; j++) {
				dateLabels[j] = formatDate(eventCal, j + 1 - futureDays, false);
				shortDateLabels[j] = formatDate(eventCal,
						j + 1 - futureDays, true);
			}
			defaultDateIndex = futureDays - 1;
		} else {
			// Event today or later: the 200 labels end at the event's date, which becomes the
			// default at index 199.
			for (int j = 0; j < 200; j++) {
				dateLabels[j] = formatDate(eventCal, -(199 - j), false);
				shortDateLabels[j] = formatDate(eventCal, -(199 - j), true);
			}
			defaultDateIndex = 199;
		}
		// Index equals the Calendar field value: HOUR 0 shows "12", and single digits are
		// space-padded to two characters.
		hourLabels12 = new String[] { "12", " 1", " 2", " 3", " 4", " 5",
				" 6", " 7", " 8", " 9", "10", "11" };
		hourLabels24 = new String[] { "0", " 1", " 2", " 3", " 4", " 5", " 6",
				" 7", " 8", " 9", "10", "11", "12", "13", "14", "15", "16",
				"17", "18", "19", "20", "21", "22", "23"};
		minuteLabels = new String[60];
		amPmLabels = new DateFormatSymbols(dataManager.getLocale()).getAmPmStrings();
		String zero_pre = "";
		// Minutes 0 to 9 get a leading zero, so minuteLabels[5] is "05".
		for (int i = 0; i < 60; i++) {
			zero_pre = (i < 10) ? "0" : "";
			minuteLabels[i] = zero_pre + i;
		}
		// HOUR, MINUTE and AM_PM are copied from the event again; the calendar already holds the
		// same time from setTimeInMillis above.
		pickerCalendar.set(Calendar.HOUR, eventCal.get(Calendar.HOUR));
		pickerCalendar.set(Calendar.MINUTE, eventCal.get(Calendar.MINUTE));
		pickerCalendar.set(Calendar.AM_PM, eventCal.get(Calendar.AM_PM));
	}

	protected void setPickerTime(int value, int type) {
		/* set value in the required calendar */
		if (type == 1) { // hour
			if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
				pickerCalendar.set(Calendar.HOUR, value);
			} else {
				pickerCalendar.set(Calendar.HOUR_OF_DAY, value);
			}
		} else { // minute
			pickerCalendar.set(Calendar.MINUTE, value);
		}
		TextView timeTV = timeTextView;
		if (bigPillShown) {
			timeTV = timeBigPill;
		}
		String hrString = "";
		if (dataManager.getSettingAsInt("TimeFormat") <= 0) {
			hrString = hourLabels12[pickerCalendar.get(Calendar.HOUR)] + ":"
					+ minuteLabels[pickerCalendar.get(Calendar.MINUTE)];
		} else {
			hrString = hourLabels24[pickerCalendar.get(Calendar.HOUR_OF_DAY)]
					+ ":" + minuteLabels[pickerCalendar.get(Calendar.MINUTE)];
		}
		timeTV.setText(hrString);
	}

	// Formats the date that lies i days after the given calendar's date.
	private String formatDate(Calendar c, int i, boolean shortName) {
		// Full weekday, date and year; shortName abbreviates all parts.
		int flag = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_WEEKDAY;
		if (shortName) {
			flag |= DateUtils.FORMAT_ABBREV_ALL;
		}
		Calendar selectedCal = Calendar.getInstance();
		selectedCal.setTimeInMillis(c.getTimeInMillis());
		selectedCal.add(Calendar.DATE, i);
		Locale language = Locale.getDefault();
		Locale.setDefault(dataManager.getLocale());
		String val = DateUtils.formatDateTime(getApplicationContext(),
				selectedCal.getTimeInMillis(), flag);
		Locale.setDefault(language);

		return val;
	}

	private void showPhotoOutOfMemory() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.onyx_editview_photo_large_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);
		TextView title = (TextView) dialog.findViewById(R.id.photoerror_title);
		if (title != null) {
			title.setText(getResources().getString(
					R.string.editviewoutofmemoryhdr));
		}
		TextView message = (TextView) dialog.findViewById(R.id.photoerror_msg);
		if (message != null) {
			message.setText(getResources().getString(
					R.string.editviewoutofmemorydesc));
		}
		final Button largebtn_ok = (Button) dialog
				.findViewById(R.id.photolarge_btn_ok);
		if (largebtn_ok != null) {
			largebtn_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		dialog.show();
	}

	private void launchImageCrop(String uri) {

		Intent intent = new Intent(EditviewActivity.this,
				ImageCropActivity.class);

		intent.putExtra("picturePath", uri);

		try {

			File dir = new File(MainActivity.getDownlaodDir(appContext),
					"SoltetixContour");
			if (!dir.exists()) {
				boolean success = dir.mkdirs();
				if (!success) {
					AppLogger.error("DataManager",
							"could not find photo dir");
				}
			}

			// Cloud user ID plus a new photo name; onActivityResult uses the same name to find and
			// copy the cropped file.
			photoFileName = GetCloudUserId() + "_"
					+ DataManager.getInstance().newPhotoName();

			Uri.Builder uriBuilder = new Uri.Builder();

			uriBuilder.path(dir.getAbsolutePath());
			uriBuilder.appendPath(photoFileName);

			intent.putExtra("pictureSavingPath", uriBuilder.build().toString());

			startActivityForResult(intent, 300);
		} catch (ActivityNotFoundException anfe) {
			String errorMessage = "your device doesn't support the crop action!";
			DataManager.getInstance().getLogger()
					.logMessage(2, "ANDROID", 401, errorMessage);

		}

	}

	public boolean isThirdPartyExist() {
		return Middleware.get(this).isThirdPartyExist();
	}

	public String GetCloudUserId() {
		return Middleware.get(this).GetCloudUserId();
	}

	public void writeToFramework(String key, String value) {
		Middleware.get(this).writeToFramework(key, value);
	}

	@Override
	public void showSnoozePromptDialog(int id, String title, String msg,
			boolean isRescheduling) {
		ReminderManager reminderManager;
		// While the screen is finishing, the prompt goes through the reminder manager of the data
		// manager's context instead of this screen.
		reminderManager = isFinishing() ? ReminderManager
				.getInstance(DataManager.getInstance().getContext())
				: ReminderManager.getInstance(EditviewActivity.this);
		reminderManager.showSnoozePromptDialog(id, title, msg, isRescheduling);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request 1 is the camera, 2 the photo library and 3 location. A granted 1 or 2 continues
		// the photo action. A denied 1 or 2 shows the denied dialog unless a rationale should be
		// shown, in which case nothing happens. An empty result counts as denied.
		PermissionHelper permissionHelper = PermissionHelper.getInstance(this);
		int result;
		if (grantResults.length >= 1) {
			result = grantResults[0];
		} else {
			result = -1;
		}
		if (requestCode == 1) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				PhotoEditView.openCustomCamera(this);
				return;
			}
			if (permissionHelper.shouldShowRationale(this,
					"android.permission.CAMERA")) {
				return;
			}
		} else if (requestCode == 2) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				PhotoEditView.pickFromLibrary(this);
				return;
			}
			if (permissionHelper.shouldShowRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				return;
			}
		} else {
			// 3, asked by the location section: once granted it gets the entry's current place.
			if (requestCode == 3 && result == PackageManager.PERMISSION_GRANTED) {
				bubbleView.locationSection.requestCurrentLocation();
			}
			return;
		}
		permissionHelper.showPermissionDeniedDialog(this, requestCode);
	}
}
