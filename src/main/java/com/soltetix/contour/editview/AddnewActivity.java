/*
 * Shows a searchable, expandable list from which entries of one kind are chosen and edited, with
 * the kind taken from the "NewCompType" extra (5, 6, 7 or 8), and hands the choice back through
 * the result intent. onCreate fills items through loadListItems and wraps them in
 * SearchListAdapter, whose visibleItems, filteredItems and selectedItems drive every row. A tap on
 * a group row selects it and a left swipe reveals a delete label. Child rows hold a per-kind
 * editor: carb and serving pickers, unit buttons with a keypad overlay or number picker, or
 * location details. Removals only queue PendingChange records; Done commits them and Cancel drops
 * them.
 */
package com.soltetix.contour.editview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.CarbRecord;
import app.model.InsulinType;
import app.model.PendingChange;
import app.model.PersistentRecord;
import app.model.ReadingEntry;
import app.reminder.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocaleContextWrapper;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Most state lives in package-private fields that anonymous listeners and the inner adapter read
 * and write, so the order in which onCreate assigns them matters; the fields declared at the end
 * of the class belong to the same shared state.
 */
@SuppressLint("NewApi")
public class AddnewActivity extends Activity implements ActivityCallbacks {
	/**
	 * Name comparator used by sortInsulinFirst, sortAndPinDefaults and hasChangedSelection;
	 * onCreate assigns a new instance each time, ordering by getName without regard to case.
	 */
	private static Comparator<ListItem> itemComparator = null;	
	
	/**
	 * Main list screen; it gets focus back whenever the keypad overlay closes.
	 */
	LinearLayout contentLayout;		
	/**
	 * Keypad overlay; it starts INVISIBLE, becomes visible and clickable in showEntryPanel, and
	 * either editor action hides it again.
	 */
	RelativeLayout entryOverlay;		
	/**
	 * Its top offset is added when the keypad is placed below a row.
	 */
	LinearLayout listContainer; 		
	/**
	 * Validates the keypad field. It is bound in showEntryPanel and must be detached before reset,
	 * because reset clears the EditText it writes to.
	 */
	NumericInputWatcher numericWatcher;
	
	MealmarkEditText searchEdit;
	TextView titleText, cancelText, doneText;
	SearchExpandableList listView;
	ImageButton clearButton;
	/**
	 * Gesture state of group rows, compared against modeIdle, modeSwipeOpen and modeSwipeClosed; a
	 * group click counts as a tap only when this equals modeIdle.
	 */
	int touchMode = 0; 					
	String searchTerm, decimalSeparator;
	LocationHolder locationHolder;
	//touch states of a group row: idle, swiped open (delete shown), swiped closed
	int modeSwipeOpen = 1, modeSwipeClosed = 2;
	/**
	 * Position of the row whose delete label is showing, or -1; animateSwipe sets it when a row
	 * opens and clears it when that row closes.
	 */
	int swipedIndex = -1;
	/**
	 * List kind from the "NewCompType" extra. Without extras it stays 0, which sets the search
	 * length limit to 0 and leaves listState at 0.
	 */
	int compType;						
	/**
	 * Set when a row is removed with the delete label; Done commits the queued removals only while
	 * it is true.
	 */
	boolean hasChanges = false;
	/**
	 * Ad hoc row that filterItems creates for a typed term with no exact match; an unselected row
	 * is drawn opaque only when its name equals this row's name.
	 */
	ListItem searchMatchItem = null;
	/**
	 * Position in the adapter's visible list of the current choice, or -1. Kinds 5 and 8 keep at
	 * most one chosen row through setItemSelected; for the other kinds it is the last toggled row
	 * or, after filtering, the first selected one.
	 */
	int selectedIndex;
	String[] carbLabels, medNames;
	/**
	 * Range and step of the carb amount picker, chosen from carbUnitIndex at the end of onCreate;
	 * picker index i stands for i * carbStep.
	 */
	int carbUnitIndex, carbMax;
	float carbStep;
	String carbUnitString;
	/**
	 * Removals waiting for Done, in the order they were made; each keeps the position its row had
	 * at the moment of removal.
	 */
	ArrayList<PendingChange> pendingChanges;
	/**
	 * Location entries of removed rows, gathered by commitPendingChanges and written in one
	 * writeLocations call.
	 */
	ArrayList<PersistentRecord> pendingSaves;
	Context context;
	View headerView, rootView;
	SearchListAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * Group kept expanded by groupExpandListener; expanding another eligible group collapses this
	 * one first.
	 */
	int openGroupIndex = -1; 			
	int modeIdle = 0;					
	private ExpandableListView.OnGroupExpandListener groupExpandListener;
	private ExpandableListView.OnGroupClickListener groupClickListener;
	/**
	 * Holder of the row last bound by getGroupView or last tapped; several child-row listeners
	 * write amount and serving text through it.
	 */
	GroupViewHolder currentGroupHolder = null;	
	/**
	 * Read from the "LocationType" extra for kind 8. With 0 the list offers tags that no saved
	 * location uses yet; with 1 it lists saved tagged locations for editing.
	 * refreshLocations(false) switches 0 to 1.
	 */
	private int locationType;
	/**
	 * Default locale at creation; it picks decimalSeparator, formats amounts and feeds the keypad
	 * watcher's NumberFormat.
	 */
	Locale locale; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		//a restored instance is not supported, the process is terminated instead
		if(savedInstanceState!=null){
			savedInstanceState=null;
			System.exit(0);
		}			
		super.onCreate(null);
		// The layout is inflated by hand so entryOverlay can be looked up inside it before
		// setContentView. initMedEntryViews searches that overlay, so it must run after the
		// lookup.
		LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.addnew_layout, null);
		contentLayout = (LinearLayout)rootView.findViewById(R.id.addnew_layout_linearlayout);
		contentLayout.setVisibility(View.VISIBLE);
		entryOverlay = (RelativeLayout)rootView.findViewById(R.id.addnew_medentry_overlay);
		entryOverlay.setVisibility(View.INVISIBLE);
		initMedEntryViews();
		setContentView(rootView);	
		
		// Both queues exist before any listener can record a removal or a save.
		pendingChanges = new ArrayList<PendingChange>();
		pendingSaves = new ArrayList<PersistentRecord>();
				
		//initialize med units
		medNames = AppUtils.loadUnitLabels(this);
		
    	DataManager.getInstance().getLogger().logMessage(0, "ANDROID", 30, "Navigating to Searchable list Screen ");
    	
    	//find the screen elements by id once
    	titleText = (TextView)findViewById(R.id.titleTextView);    	
		cancelText = (TextView)findViewById(R.id.cancelTextView);
		doneText = (TextView)findViewById(R.id.doneTextView);
		searchEdit = (MealmarkEditText)findViewById(R.id.searchWord);
		clearButton = (ImageButton) findViewById(R.id.clearText);		
		listContainer = (LinearLayout)findViewById(R.id.listview);
		listView = (SearchExpandableList) findViewById(R.id.searchListView);	
		context = AddnewActivity.this;
						
		//read in parameter values passed to the activity
		Bundle activityParms = getIntent().getExtras();
		// getInt returns 0 for a missing key, so a bundle without "NewCompType" behaves like no
		// extras at all.
		if(activityParms!=null)
			compType = getIntent().getExtras().getInt("NewCompType");
		
		//disable the done button by default
		doneText.setVisibility(View.INVISIBLE);
		searchTerm = "";
		clearButton.setVisibility(View.GONE);
		headerView=View.inflate(this, R.layout.addnewfood_header_layout, null);
		// Search text limit: 100 for kinds 7 and 8, 50 for 5, 200 for 6, and 0 for any other kind,
		// where the LengthFilter accepts no characters.
		int maxLength = 100;
		
		//set up the search edit text field hint for the list type
		if (compType == 5) {
			titleText.setText(getResources().getString(R.string.comm_addactivity));
			titleText.setTextAppearance(this, R.style.Menu);
			searchEdit.setHint(getResources().getString(R.string.comm_addactivitybtn));
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));	
			maxLength = 50;
		}
		else if(compType == 6){			
			titleText.setText(getResources().getString(R.string.comm_addfoodbtn));
			titleText.setTextAppearance(this, R.style.Menu);
			searchEdit.setHint(getResources().getString(R.string.comm_addfoodbtn1));	
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
			// Only kind 6 gets this header here; kind 8 in edit mode adds a different header
			// later, in loadListItems or refreshLocations.
			listView.addHeaderView(headerView);
			maxLength = 200;
		}		
		else if(compType == 7){
			titleText.setText(getResources().getString(R.string.comm_addmedicatnbtn1));
			titleText.setTextAppearance(this, R.style.Menu);
			searchEdit.setHint(getResources().getString(R.string.comm_addmedicatnbtn));
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
			// The cursor stays hidden until the field gets a touch ACTION_UP or an accessibility
			// click.
			searchEdit.setCursorVisible(false);
		}else if(compType == 8){
			titleText.setText(getResources().getString(R.string.comm_addloctaghdr));
			titleText.setTextAppearance(this, R.style.Menu);
			searchEdit.setHint(getResources().getString(R.string.comm_addlocationtagbtn));
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
		}else{
			maxLength = 0;
		}
		
		//disallow editing past maximum lengths
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		searchEdit.setFilters(filterArray);
		
		// compare returns negative, zero or positive like String.compareToIgnoreCase; for example
		// "home" against "Park" is negative, so home sorts first.
		itemComparator = new Comparator<ListItem>(){
			private String lhsName;
			private String rhsName;
			@Override
			public int compare(ListItem lhs, ListItem rhs) {			
				lhsName=lhs.getName();
				rhsName=rhs.getName();
				return lhsName.compareToIgnoreCase(rhsName);
			}		
		};
		
		// The current text is saved in searchTerm before clearing. setText("") refilters with an
		// empty key through the TextWatcher. The explicit filterItems(searchTerm) then matches
		// searchTerm and drops the leftover ad hoc row at position 0.
		clearButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				searchTerm = searchEdit.getText().toString();
				searchEdit.setText("");
				clearButton.setVisibility(View.GONE);
				adapter.filterItems(searchTerm);				
			}			
		});
		
		// Fetched before loadListItems and before any listener that reads or writes storage.
		dataManager = DataManager.getInstance();
		
		locale = Locale.getDefault();
		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale);
		// One-character separator for the locale, for example "," under a German locale and "."
		// under an English one. The keypad hint, the parse helpers and the keypad watcher all use
		// it.
		decimalSeparator = formatSymbols.getDecimalSeparator()+"";
				
		//adjust relative sizes of elements to the device screen dimensions
		screenMetrics = UiMetrics.getInstance(this);
		items = new ArrayList<ListItem>();
		selectedIndex=-1;
		// Distance a row slides to reveal its delete label, 20 percent of the screen width; a 1080
		// px wide screen gives 216 px.
		swipeWidth = (int) (screenMetrics.getScreenWidth()*0.2);		
			
		//put initial data into the list of items to display
		loadListItems();
				
		//set up carb value choices
		carbLabels = new String[201];
		
		// loadListItems, just above, needs dataManager and decimalSeparator already set, and it
		// sets listState, which becomes the adapter's maxSelected. Kind 6 gets 10 and kind 7 gets
		// 3; kinds 5 and 8 get 1 but select through setItemSelected instead; other kinds get 0.
		// The constructor snapshots preselected rows, so items must be loaded first.
		adapter = new SearchListAdapter(AddnewActivity.this, items, listState);
		// Every text change refilters the adapter. The gravity calls keep typed text left-aligned,
		// while resetSearchField and toggleKeyboard(false) centre the field again.
		searchEdit.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearButton.setVisibility(View.VISIBLE);
				searchEdit.setGravity(Gravity.START);
				adapter.filterItems(s);			
			}					
				
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				searchEdit.setGravity(Gravity.START);
			}					
			
			@Override
			public void afterTextChanged(Editable s) {
				searchEdit.setGravity(Gravity.START);	
				// Only afterTextChanged hides the clear button, and only once the field is empty;
				// onTextChanged shows it on every change.
				if (searchEdit.getText().length() == 0) {
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		// Acts only when MainActivity.accessibilityEnable returns true; the touch listener below
		// covers ordinary input.
		searchEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MainActivity.accessibilityEnable(AddnewActivity.this)) {
					AppLogger.verbose("AddnewActivity", "SearchInput clicked.");
					searchEdit.setGravity(Gravity.START);
					searchEdit.setCursorVisible(true);
				}
			}
		});
		// A touch on the field first closes any row left swiped open. Returning false lets the
		// EditText handle the event as usual.
		searchEdit.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(touchMode == modeSwipeOpen){
					adapter.animateSwipe(swipedIndex, modeSwipeClosed);
					touchMode = modeSwipeClosed;
				}
				if(searchEdit.getText().length()!=0) {
					clearButton.setVisibility(View.VISIBLE);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AppLogger.verbose("TEXT", "UP");
					searchEdit.setCursorVisible(true);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					searchEdit.setGravity(Gravity.START);
					AppLogger.verbose("TEXT", "DOWN");
				}
				return false;
			}
		});
		// Hides the soft keyboard when MealmarkEditText reports through its EditCallback.
		searchEdit.setFinishEditListener(new EditCallback() {
			@Override
			public void onAction() {
				toggleKeyboard(false);
			}
		});
		// onSearchSubmit reads the field before resetSearchField clears it, so the two calls
		// cannot swap. Returning false reports the action as unhandled.
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchEdit.setCursorVisible(false);
					searchEdit.setGravity(Gravity.CENTER);
					onSearchSubmit();
					resetSearchField();
				}
				return false;
			}
		});
		
		//plug in the adapter holding the items to display to the list box
		listView.setAdapter(adapter);
		
		//set the text and style shown when the list is blank
		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
		if(compType == 6){
			emptyText.setText(getResources().getString(R.string.editviewlogfoodtxt));
		}else if(compType == 5){
			emptyText.setText(getResources().getString(R.string.editviewuseaddactivitysbtxt));	
		}else if(compType == 7){
			emptyText.setText(getResources().getString(R.string.editviewlogmedctntxt));	
		}else if(compType == 8){
			// For kind 8 the empty view is hidden, so an empty location list shows nothing.
			emptyText.setVisibility(View.GONE);	
		}
		
		listView.setEmptyView(emptyText);
		
		// Called directly by each row's touch and accessibility-click handlers, which consume
		// their events. In modeIdle, a tap while a row is swiped open only closes that swipe;
		// otherwise it toggles expansion and selection. Kinds 5 and 8 keep one choice: with row 2
		// chosen, tapping row 4 clears 2 and selects 4, and tapping 4 again leaves none (-1).
		// Other kinds use toggleSelection.
		groupClickListener = new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, final View v, final int groupPosition, final long id) {
				if (touchMode == modeIdle) {
					if (swipedIndex != -1) { 				//close the open swipe
						adapter.animateSwipe(swipedIndex, modeSwipeClosed);
					}
					else { 									//this is a normal tap
						if (!listView.isGroupExpanded(groupPosition)) {
							listView.expandGroup(groupPosition);
						}
						else {
							listView.collapseGroup(groupPosition);
						}
						// Child-row listeners write to currentGroupHolder, so it is pointed at the
						// tapped row before the selection changes.
						currentGroupHolder = (GroupViewHolder)v.getTag();
						if (compType == 5 || compType == 8) {
							if (selectedIndex == groupPosition) {
								adapter.setItemSelected(-1, groupPosition, false);
								selectedIndex = -1;
							} else {
								if (selectedIndex == -1) {
									adapter.setItemSelected(-1, groupPosition, true);
									selectedIndex = groupPosition;
								} else if (selectedIndex != groupPosition) {
									adapter.setItemSelected(selectedIndex, groupPosition, true);
									selectedIndex = groupPosition;
								}
							}
						} else {
							adapter.toggleSelection(groupPosition);
							selectedIndex = groupPosition;
						}
						// Done visibility is recomputed first. Clearing the search text then
						// refilters through the TextWatcher before the list is redrawn.
						updateDoneButton();
						resetSearchField();
						listView.invalidate();
						adapter.notifyDataSetInvalidated();
						adapter.notifyDataSetChanged();
					}
				} else {
					// Outside modeIdle a click only closes the open swipe, or animates this row
					// with the current touchMode.
					if (swipedIndex != -1) { 				//close the open swipe
						adapter.animateSwipe(swipedIndex, modeSwipeClosed);
					} else {
						adapter.animateSwipe(groupPosition, touchMode);
					}
				}	
				return false;
			}
		};
		
		// The row handlers also call this directly, right after onGroupClick. Kind 5 never keeps a
		// group open. Kind 8 keeps one only in edit mode (locationType != 0) and only if it is
		// selected. Other kinds keep a selected group open and collapse unselected ones. Switching
		// groups resets firstLoad, so the carb picker seeds itself from the newly opened item.
		groupExpandListener = new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {				
				if (compType == 5) {				
					listView.collapseGroup(groupPosition);
				}else if(compType == 8){
					if (locationType != 0 && adapter.isGroupSelected(groupPosition)) {
						if (groupPosition != openGroupIndex) {
							listView.collapseGroup(openGroupIndex);
						}
						openGroupIndex = groupPosition;
					}
					else {
						listView.collapseGroup(groupPosition);
					}
				} else {
					if (adapter.isGroupSelected(groupPosition)) {
						if (groupPosition != openGroupIndex) {
							adapter.resetFirstLoad();
							listView.collapseGroup(openGroupIndex);
						}
						openGroupIndex = groupPosition;		
					}
					else {
						adapter.resetFirstLoad();
						listView.collapseGroup(groupPosition);
					}
				}
			}
		};
				
		listView.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				return false;
			}
		});
		
		// Cancel leaves storage untouched. Queued removals are dropped by clearing hasChanges, and
		// the caller gets RESULT_CANCELED with an empty intent.
		cancelText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(compType == 8 && locationType == 0){
					AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location> TagLocation", "Cancel");
				}
				if(compType == 8 && locationType == 1){
					AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location> EditLocation", "Cancel");
				}
				if (hasChanges) {
					clearDirtyFlag();
				}
				toggleKeyboard(false);
				Intent saveIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, saveIntent);
				AddnewActivity.this.finish();
			}
			
		});
				
		// Done applies queued removals first, then builds the result by kind. Kind 8 with
		// locationType 0 returns early and stays open instead of finishing.
		doneText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (hasChanges) {
					commitPendingChanges();
					clearDirtyFlag();
				}
				Intent saveIntent = new Intent();
				saveIntent.putExtra("NewCompType", compType);
				String newActivity="";
				if(compType == 5){
					// getSelectedActivity may also store the chosen name and log it.
					newActivity=getSelectedActivity();
					saveIntent.putExtra("NewActivities", newActivity);
				}
				else if(compType == 8){
					if(locationType == 0){
						AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location> TagLocation", "Done");
						// The chosen name is stored on the current location through setTimestamp;
						// refreshLocations later reads the same value back through getTimestamp as
						// the row's tag.
						final ReadingEntry location = dataManager.getCurrentLocation();
	    				final String selectedLocationName = getSelectedLocationName();
	    				HashMap<String, ReadingEntry> locHashMap = dataManager.getLocationsByTag();
	    				// A name that another saved location already uses needs confirmation
	    				// before that location is replaced.
	    				if (locHashMap.containsKey(selectedLocationName)) {
	    					//ask whether the existing tag with the same name should be replaced
	    					final ReadingEntry existingTag = locHashMap.get(selectedLocationName);
	    					final Dialog dialog = new Dialog(context);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.reminder_snooze_prompt);
							dialog.getWindow().setBackgroundDrawableResource(
									android.R.color.transparent);
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);

							TextView titleView = (TextView)dialog.findViewById(R.id.reminderTitleTV);
							titleView.setText(getResources().getString(R.string.comm_dulocationhdr));
							
							TextView txtView = (TextView)dialog.findViewById(R.id.reminderMessageTV);
							// The prompt shows the existing entry through its toString text.
							txtView.setText(String.format(getResources().getString(R.string.comm_dulocationtxt), existingTag.toString()));
							
							Button cancelBtn = (Button)dialog.findViewById(R.id.snoozeButton);
							cancelBtn.setText(getResources().getString(R.string.comm_cancelbtn));
							
							cancelBtn.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location> TagLocation", "DuplicateTagPopup> Cancel");
									dialog.dismiss();
								}
							});
							
							Button okBtn = (Button)dialog.findViewById(R.id.okButton);
							okBtn.setText(getResources().getString(R.string.comm_replacebtn));
							
							okBtn.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location> TagLocation", "DuplicateTagPopup> Replace");
									dialog.dismiss();
									
									// Replace deletes the other entry first, then renames and
									// stores the current location, and finally switches the screen
									// to edit mode.
									dataManager.deleteLocation(existingTag);
									location.setTimestamp(selectedLocationName);
									dataManager.setCurrentLocation(location);
									refreshLocations(false);
								}
							});
							
							dialog.show();
							// Returning keeps the activity open; the dialog buttons decide what
							// happens next.
							return;
	    				}
	    				else {
	    					location.setTimestamp(selectedLocationName);
	    					dataManager.setCurrentLocation(location);
	    					// refreshLocations(false) rebuilds the list in edit mode, so the user
	    					// stays on this screen.
	    					refreshLocations(false);
	    					return;
	    				}
					}else{
						// In edit mode the selected row's location becomes the current one, and
						// the flow falls through to RESULT_OK.
						final int groupPosition = selectedIndex;
						if (groupPosition != -1) {
							ListItem tempItem = (ListItem) adapter.getGroup(groupPosition);
							dataManager.setCurrentLocation(tempItem.getLocation());
						}
						AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location> EditLocation", "Done");
					}
				}else{
					// Kinds 6, 7 and any other kind return every selected row's toString text,
					// joined by getChosenItemsText.
					newActivity=getChosenItemsText();
					saveIntent.putExtra("NewActivities", newActivity);
				}
                setResult(Activity.RESULT_OK, saveIntent);  
                AddnewActivity.this.finish();
			}			
		});
		
		//apply the light typeface
		titleText.setTypeface(screenMetrics.getLightTypeface());
		doneText.setTypeface(screenMetrics.getLightTypeface());
		cancelText.setTypeface(screenMetrics.getLightTypeface());
		
		// carbUnitIndex 0 or any unlisted value gives whole steps up to 500; values 1 to 4 give
		// tenths up to 50, 41, 33 or 50. With 2, for example, the picker's top index is 410, shown
		// as 41.0.
		carbUnitIndex = DataManager.getInstance().getSettingAsInt("carbUnitIndex");
		carbUnitString = DataManager.getInstance().getSettingAsString("carbUnitString");
		
    	switch(carbUnitIndex){
    	case 1:carbMax=50;carbStep=0.1f;break;
    	case 2:carbMax=41;carbStep=0.1f;break;
    	case 3:carbMax=33;carbStep=0.1f;break;
    	case 4:carbMax=50;carbStep=0.1f;break;
    	default:carbMax=500;carbStep=1.0f;break;
    	}
    	
    	// In edit mode selected rows start expanded with Done visible; loadListItems set
    	// locationType earlier in onCreate.
    	if (compType == 8 && locationType == 1) {
    		for (int i = 0; i < items.size(); i++) {
    			if (adapter.isGroupSelected(i)) {
    				listView.expandGroup(i);
    				openGroupIndex = i;
					doneText.setVisibility(View.VISIBLE);  
    			}
    			else {
    				listView.collapseGroup(i);
    			}
    		}
    	}
	}
	
	/**
	 * Shared by every row's touch listener; only the x positions of the latest ACTION_DOWN and
	 * ACTION_UP are kept.
	 */
	private float touchDownX, touchUpX;
    protected int swipeWidth;
	
	/**
	 * Adapter over visibleItems, with one child row per group holding the kind's editor.
	 * filteredItems is the pool filterItems draws from, selectedItems holds chosen rows in
	 * selection order, and originalItems holds clones of the rows selected at construction, for
	 * change detection.
	 */
	public class SearchListAdapter extends BaseExpandableListAdapter {
		
		GroupViewHolder groupHolder;
		CarbPickerHolder carbHolder;
		ChildPickerHolder medHolder;
		private ArrayList<ListItem> visibleItems;
		private ArrayList<ListItem> filteredItems;
		private int emptyChild;
		private Context context;
		ArrayList<ListItem> originalItems;
		ArrayList<ListItem> selectedItems;
		/**
		 * Each bind stores the row's views under its current group position, so animateSwipe can
		 * reach a row's views from that position alone.
		 */
		SparseArray<ImageView> checkIcons;
		SparseArray<LinearLayout> swipeLayouts;
		SparseArray<TextView> swipeSubtitles;
		SparseArray<TextView> swipeTitles;
		SparseArray<String> swipeLabels;
		/**
		 * Width of the carb editor buttons, a third of the screen: 360 px on a 1080 px wide
		 * screen.
		 */
		int carbPickerWidth;
		int screenWidth, screenHeight;
		LayoutInflater inflater;		
		/**
		 * Upper bound on selectedItems that toggleSelection enforces.
		 */
		int maxSelected;		
        String lastGroupTitle;
        /**
         * When true, the next kind-6 child bind sets the amount picker from the item and then
         * clears the flag; setting it back to true forces another seed.
         */
        boolean firstLoad;      
        
		/**
		 * Both lists get their own copies of the references, so filtering reorders visibleItems
		 * without touching the activity's items list. The row objects themselves are shared.
		 */
		public SearchListAdapter(Context context, ArrayList<ListItem> items, int selectionLimit) {
            firstLoad = true;
			this.context=context;
			visibleItems = new ArrayList<ListItem>();
            visibleItems.addAll(items);
			filteredItems = new ArrayList<ListItem>();
			filteredItems.addAll(items);
			selectedItems = new ArrayList<ListItem>();
            originalItems = new ArrayList<ListItem>();            
            checkIcons = new SparseArray<ImageView>();
            swipeLayouts = new SparseArray<LinearLayout>();
            swipeTitles = new SparseArray<TextView>();
            swipeSubtitles = new SparseArray<TextView>();
            swipeLabels = new SparseArray<String>();
            
            snapshotSelection();            
		    inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			this.emptyChild=0;				
			screenWidth=screenMetrics.getScreenWidth();
			screenHeight=screenMetrics.getScreenHeight();
			carbPickerWidth = (int) (screenWidth*0.33);
			maxSelected = selectionLimit;
		}
		
		/**
		 * Selected rows go into selectedItems as live objects and into originalItems as clones, so
		 * later toggles cannot change the baseline that originalCount and hasChangedSelection
		 * compare against.
		 */
		private void snapshotSelection() {
			for (int i = 0; i < visibleItems.size(); i++) {
				ListItem candidate = visibleItems.get(i);
				if (candidate.isSelected()) {
					selectedItems.add(candidate);
					originalItems.add(candidate.clone());
				}
			}
		}
		/**
		 * Every group has exactly one child; getChildView builds that child's view from the
		 * group's item rather than from this value.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return emptyChild;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Builds the single child row for the group by compType: location details for 8, carb
		 * editor for 6, unit buttons and amount editors for 7. Any other kind returns the view it
		 * was given.
		 */
		@Override
		public View getChildView(final int groupPosition, int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
			final ListItem item = (ListItem) getGroup(groupPosition);	

			if (compType == 8) {
				if (convertView == null) {
					LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView =  myInflater.inflate(R.layout.addnew_location, null);
					// The child divider colour is set on first inflation, here and for kind 7.
					listView.setChildDivider(getDrawable(R.color.addnew_childpicker_bg));
					locationHolder = new LocationHolder();
					locationHolder.notch = (NotchView)convertView.findViewById(R.id.notchView);
					locationHolder.notch.invalidate();
					locationHolder.notch.layoutAtFortyPercent();
					// The notch's height follows the height the notch view computes for itself.
					locationHolder.notch.getLayoutParams().height = locationHolder.notch.getNotchViewHeight();
					locationHolder.address = (OnyxTextView)convertView.findViewById(R.id.addressTextView);
					locationHolder.editTagButton = (OnyxTextView)convertView.findViewById(R.id.editTagBtn);
					locationHolder.editAddressButton = (OnyxTextView)convertView.findViewById(R.id.editAddressBtn);
					convertView.setTag(locationHolder);	
				}
				else {
					locationHolder = (LocationHolder)convertView.getTag();
				}
				final ReadingEntry entry = item.getLocation();
				locationHolder.address.setText(entry.toString());
				// Both buttons make this row's entry current and open EditLocationActivity with
				// request code 3000; onActivityResult then refreshes the rows from the edited
				// location.
				locationHolder.editTagButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsProxy.sendEventWithProperties(AddnewActivity.this.context, "EditEntry", "Location> EditLocation", "EditTag");
						dataManager.setCurrentLocation(entry);
						Intent intent = new Intent(AddnewActivity.this.context, EditLocationActivity.class);
						// "EditLocation" selects the editor that opens: 0 from the tag button, 1
						// from the address button.
						intent.putExtra("EditLocation", 0);
						startActivityForResult(intent, 3000);
					}
				});
				locationHolder.editAddressButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsProxy.sendEventWithProperties(AddnewActivity.this.context, "EditEntry", "Location> EditLocation", "EditAddress");
						dataManager.setCurrentLocation(entry);
						Intent intent = new Intent(AddnewActivity.this.context, EditLocationActivity.class);
						intent.putExtra("EditLocation", 1);
						startActivityForResult(intent, 3000);
					}
				});
			}
			else if (compType == 6) {
				if (convertView == null) {
					LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView =  myInflater.inflate(R.layout.addnew_child_picker, null);
					
					// Holder created once per inflated view and kept in its tag; a recycled view
					// reuses it, and carbHolder points at the one bound last.
					carbHolder = new CarbPickerHolder();
					carbHolder.cancelButton = (OnyxTextView)convertView.findViewById(R.id.cancelTextView);
					carbHolder.cancelButton.setWidth(carbPickerWidth);				
					carbHolder.cancelButton.setGravity(Gravity.CENTER);
					carbHolder.cancelButton.setFontWithStyle("Avenir-Medium.ttf", 1);					
					carbHolder.continueButton = (OnyxTextView)convertView.findViewById(R.id.continueTextView);
					carbHolder.editCarbsButton = (OnyxTextView)convertView.findViewById(R.id.editCarbsTextView);
					carbHolder.doneButton = (OnyxTextView)convertView.findViewById(R.id.doneTextView);
					carbHolder.doneButton.setWidth(carbPickerWidth);					
					carbHolder.doneButton.setGravity(Gravity.CENTER);
					carbHolder.doneButton.setFontWithStyle("Avenir-Medium.ttf", 1);
					carbHolder.explanation = (OnyxTextView)convertView.findViewById(R.id.addnew_childpicker_expl);
					carbHolder.amountPicker = (NumberPicker) convertView.findViewById(R.id.numberPicker1);
					carbHolder.amountPicker.setMinValue(0);					
					carbHolder.amountPicker.setWrapSelectorWheel(false);
					carbHolder.amountPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					
					AppUtils.getDeviceConfig(AddnewActivity.this.context);
					
					carbHolder.servingPicker = (NumberPicker) convertView.findViewById(R.id.numberPicker3);
					carbHolder.servingPicker.setMinValue(0);					
					carbHolder.servingPicker.setWrapSelectorWheel(false);
					carbHolder.servingPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)carbHolder.servingPicker.getLayoutParams();
					params.width = (int) (screenWidth*0.4);
					carbHolder.servingPicker.setLayoutParams(params);
					
					carbHolder.secondaryPicker = (NumberPicker) convertView.findViewById(R.id.numberPicker1_2);					
					carbHolder.unitPicker = (NumberPicker) convertView.findViewById(R.id.numberPicker2);
					// The unit picker shows one fixed label built from the carb unit setting and
					// is disabled, so its value never changes.
					carbHolder.unitPicker.setMaxValue(0);
					carbHolder.unitPicker.setMinValue(0);				
					carbHolder.unitPicker.setWrapSelectorWheel(false);
					carbHolder.unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					params = new LinearLayout.LayoutParams(screenMetrics.dp(78), LinearLayout.LayoutParams.WRAP_CONTENT);
					carbHolder.unitPicker.setLayoutParams(params);					
					
					carbHolder.continueButton.setWidth(carbPickerWidth);
					carbHolder.continueButton.setGravity(Gravity.CENTER);
					carbHolder.continueButton.setFontWithStyle("Avenir-Medium.ttf", 1);					
					carbHolder.editCarbsButton.setWidth(carbPickerWidth);
					carbHolder.editCarbsButton.setGravity(Gravity.CENTER);
					carbHolder.editCarbsButton.setFontWithStyle("Avenir-Medium.ttf", 1);
					carbHolder.explanation.setFontName("Avenir-Medium.ttf");					
					// The serving picker also has one value, 0, which continueButton stores as the
					// unit type.
					carbHolder.servingPicker.setMaxValue(0);
					carbHolder.servingPicker.setDisplayedValues(new String[]{getResources().getString(R.string.comm_serving)});
					carbHolder.servingPicker.setOnValueChangedListener(null);					
					String temp = DataManager.getInstance().getSettingAsString("carbUnitString");
					String theServings = temp + " " + getResources().getString(R.string.comm_per);
					carbHolder.unitPicker.setDisplayedValues(new String[]{theServings});	
					carbHolder.unitPicker.setEnabled(false);
					
					convertView.setTag(carbHolder);					
				}
				else {	
					carbHolder = (CarbPickerHolder)convertView.getTag();
				}
				
				// A confirmed item edits servings. The amount picker lists quarter steps up to
				// maxServings, using the three labels of ActivityCallbacks.unitSuffixes for the
				// fractional parts.
				if (item.isConfirmed()){						
					carbHolder.explanation.setVisibility(View.GONE);
					carbHolder.unitPicker.setVisibility(View.GONE);
					carbHolder.cancelButton.setVisibility(View.GONE);
					carbHolder.continueButton.setVisibility(View.GONE);
					carbHolder.editCarbsButton.setVisibility(View.VISIBLE);
					carbHolder.doneButton.setVisibility(View.VISIBLE);
														
					// Index i stands for (i + 1) * 0.25 servings. With carbMax 500 and 150 carbs,
					// maxServings gives 3.25. wholeServings 0 adds three suffix labels, 1 and 2
					// add four each, then end = 0.25 adds "3" and "3" with the first suffix: 13
					// labels in all, and index 3 shows "1".
					ArrayList<String> values = new ArrayList<String>();
					String[] fracs = ActivityCallbacks.unitSuffixes;
					float servingsLimit = maxServings(item.getCarbs());
					int wholeServings = 0;
						
					while (wholeServings < Math.floor(servingsLimit)){
						if(wholeServings==0){
							values.add(fracs[0]);
							values.add(fracs[1]);
							values.add(fracs[2]);
						}else{
							values.add(wholeServings+"");	
							values.add(wholeServings+" "+fracs[0]);
							values.add(wholeServings+" "+fracs[1]);
							values.add(wholeServings+" "+fracs[2]);
						}
						wholeServings++;
					}
					float end = servingsLimit-wholeServings;
					if(end>=0)
						values.add(wholeServings+"");					
					if(end>=.25)
						values.add(wholeServings+" "+fracs[0]);
					if(end>=.5)
						values.add(wholeServings+" "+fracs[1]);
					if(end>=.75)
						values.add(wholeServings+" "+fracs[2]);
					
					// Clearing the labels first keeps the old, possibly shorter label array from
					// being paired with the new range while the maximum changes.
					carbHolder.amountPicker.setDisplayedValues(null);
					carbHolder.amountPicker.setMaxValue(values.size()-1);
					carbHolder.amountPicker.setDisplayedValues(values.toArray(new String[values.size()]));				
				}else{
					// An unconfirmed item edits carbs per serving. groupHolder here is whichever
					// group row the adapter bound last.
					carbHolder.cancelButton.setVisibility(View.VISIBLE);
					carbHolder.continueButton.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f);	
					groupHolder.title.setLayoutParams(params);
					groupHolder.subtitle.setVisibility(View.GONE);
					carbHolder.editCarbsButton.setVisibility(View.GONE);
					carbHolder.doneButton.setVisibility(View.GONE);
					carbHolder.explanation.setVisibility(View.VISIBLE);											
					carbHolder.unitPicker.setVisibility(View.VISIBLE);																												
					populateAmountPicker();					
				}
				// Seeds once per reset. A confirmed item uses servings * 4 - 1, so 1.5 servings
				// gives index 5. Others use carbs / carbStep, so 45 at step 1 gives 45, and 4.5 at
				// step 0.1 gives 45. Negative results, such as a new item's -1 carbs, become 0.
				if(firstLoad){
					int i;
					if (item.isConfirmed()) {
						i =(int)(item.getServings() * 4.0F - 1.0F);
					}
					else {
						i =(int)(item.getCarbs() * (1.0F/carbStep));
					}
					if(i>0){
						carbHolder.amountPicker.setValue(i);
					}
					else {
						carbHolder.amountPicker.setValue(0);
					}
					carbHolder.servingPicker.setValue(0);					
					firstLoad = false;
				}	
				// Rebound on every bind; it acts only on a confirmed, selected item. newVal 5 sets
				// 1.5 servings and refreshes the row's serving and amount text through
				// currentGroupHolder.
				carbHolder.amountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {					
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						if(item.isConfirmed() && item.isSelected()){														
							item.setServings((float)((newVal+1)*.25));									
							currentGroupHolder.title.setText(item.name);
							if(!item.isConfirmed() && !item.isSelected()){
								currentGroupHolder.subtitle.setVisibility(View.GONE);
								currentGroupHolder.carbs.setVisibility(View.GONE);
							}else{
								if (item.getServings()==0) {
									item.setServings(0.25f);
								}
								currentGroupHolder.subtitle.setVisibility(View.VISIBLE);									
								if(item.getCarbs()>=0){
									currentGroupHolder.carbs.setText(item.getAmountText(locale));
									currentGroupHolder.carbs.setVisibility(View.VISIBLE);
								}
							}									
							currentGroupHolder.subtitle.setText(item.getServingText(getResources().getString(R.string.comm_serving)));
							
							if(!item.isSelected()){
								currentGroupHolder.subtitle.setVisibility(View.INVISIBLE);
							}								
						}
					}
				});
		
				// While re-editing (after Edit carbs), cancel returns the item to its confirmed
				// state and reseeds the picker. Otherwise it collapses the row and clears the
				// item's selected and confirmed flags.
				carbHolder.cancelButton.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {
						if(item.isEditing()){
							item.setEditing(false);
							item.setConfirmed(true);
							firstLoad = true;
							notifyDataSetChanged();
						}else{
							((ExpandableListView) parent).collapseGroup(groupPosition);
							item.setSelected(false);
							item.setConfirmed(false);
							searchEdit.setText("");
							searchEdit.setGravity(Gravity.CENTER);
							updateDoneButton();										
						}
					}
				});
		
				// Stores the serving picker value as the unit type and index * carbStep as carbs,
				// so index 45 at step 0.1 stores 4.5. The record is saved with updateFoodItem and
				// logged through sendFoodUpdate, with the name wrapped in the <<UTSTART>> and
				// <<UTEND>> markers.
				carbHolder.continueButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						item.setUnitType(carbHolder.servingPicker.getValue());
						float amt = carbHolder.amountPicker.getValue()*carbStep;
						item.setCarbs(amt);
						item.setConfirmed(true);
						// Setting firstLoad before the refresh makes the rebound, now confirmed
						// child seed its serving index from the item.
						firstLoad = true;
						notifyDataSetChanged();											
						CarbRecord tempCarbRecord = new CarbRecord(item.getName(), amt, item.getServings());
						dataManager.updateFoodItem(tempCarbRecord);
						carbHolder.explanation.setText(outerActivity().getResources().getString(R.string.editviewusefoodedithamburgersubtxt1));
											
						sendFoodUpdate("<<UTSTART>>"+item.getName()+"<<UTEND>>",  compType , amt);
					}
				});
		
				// Switches back to the carb view and marks the item as editing, so its cancel
				// button restores the confirmed state instead of deselecting.
				carbHolder.editCarbsButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	
						carbHolder.unitPicker.setVisibility(View.VISIBLE);
						carbHolder.explanation.setVisibility(View.VISIBLE);
						carbHolder.cancelButton.setVisibility(View.VISIBLE);
						carbHolder.continueButton.setVisibility(View.VISIBLE);
						carbHolder.editCarbsButton.setVisibility(View.GONE);
						carbHolder.doneButton.setVisibility(View.GONE);
						carbHolder.explanation.setText(outerActivity().getResources().getString(R.string.editviewusefoodedithamburgersubtxt));	
						item.setEditing(true);
						item.setConfirmed(false);
						firstLoad = true;
						notifyDataSetChanged();						
					}					
				});
		
				// A row typed in as a new item is added to filteredItems here, so later filtering
				// keeps it, and its record is stored once with addFoodItem.
				carbHolder.doneButton.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {						
						((ExpandableListView) parent).collapseGroup(groupPosition);
						if(item.isNewItem()){
							filteredItems.add(item);
							CarbRecord carbRecord;
							carbRecord = new CarbRecord(item.getName(), item.getCarbs(), item.getServings());
							dataManager.addFoodItem(carbRecord);
							item.setNewItem(false);
						}
						searchEdit.setText("");
						searchEdit.setGravity(Gravity.CENTER);
						updateDoneButton();
					}												
				});						
            }
			else if (compType == 7) {
				if (convertView == null) {
					LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView =  myInflater.inflate(R.layout.addnew_med_entry, null);
					listView.setChildDivider(getDrawable(R.color.addnew_childpicker_bg));
					medHolder = new ChildPickerHolder();
					medHolder.notch = (NotchView)convertView.findViewById(R.id.notchView);
					// Notch minimum height: 3 percent of the height on screens at least 1.2 times
					// wider than tall, otherwise 2.5 percent of the width, e.g. 27 px on a 1080 px
					// wide portrait screen.
					if(screenWidth>=screenHeight*1.2){
						medHolder.notch.setMinimumHeight((int)(screenHeight*0.03f));
					}else{
						medHolder.notch.setMinimumHeight((int)(screenWidth*0.025f));
					}
					medHolder.unitTypes = (LinearLayout) convertView.findViewById(R.id.medUnitTypes);					
					medHolder.unitButton = (OnyxTextView) convertView.findViewById(R.id.unitTextView);
					medHolder.pillButton = (OnyxTextView) convertView.findViewById(R.id.pillTextView);
					medHolder.injectionButton = (OnyxTextView) convertView.findViewById(R.id.injectionTextView);
					medHolder.mgButton = (OnyxTextView) convertView.findViewById(R.id.mgTextView);
					medHolder.cancelButton = (OnyxTextView) convertView.findViewById(R.id.cancelTextView);
					medHolder.continueButton = (OnyxTextView) convertView.findViewById(R.id.continueTextView);
					medHolder.continueButton.setFontWithStyle("Avenir-Medium.ttf", 1);
					// The four type buttons act as one choice held in selectedType: 0 unitButton,
					// 1 injectionButton, 2 pillButton, 3 mgButton. Tapping the chosen button again
					// clears every button and sets -1; any other tap highlights only the tapped
					// one.
					medHolder.unitButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(medHolder.selectedType == 0){
								clearChildPickerButtons();
							}else{
								medHolder.unitButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_cancel_button_bg));
								medHolder.unitButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_darkbg));
								medHolder.pillButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.pillButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.injectionButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.injectionButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.mgButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.mgButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.selectedType = 0;
							}
						}
					});
					
					medHolder.pillButton.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							if(medHolder.selectedType == 2){
								clearChildPickerButtons();
							}else{
								medHolder.unitButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.unitButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.pillButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_cancel_button_bg));
								medHolder.pillButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_darkbg));
								medHolder.injectionButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.injectionButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.mgButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.mgButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.selectedType = 2;
							}
						}
					});
					
					medHolder.injectionButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {								
							if(medHolder.selectedType == 1){
								clearChildPickerButtons();
							}else{
								medHolder.unitButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.unitButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.pillButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.pillButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.injectionButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_cancel_button_bg));
								medHolder.injectionButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_darkbg));
								medHolder.mgButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.mgButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.selectedType = 1;
							}
						}
					});
					
					medHolder.mgButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {							
							if(medHolder.selectedType == 3){
								clearChildPickerButtons();
							}else{
								medHolder.unitButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.unitButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.pillButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.pillButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.injectionButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_button_textcolor));
								medHolder.injectionButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
								medHolder.mgButton.setTextColor(outerActivity().getResources().getColor(R.color.addnew_childpicker_cancel_button_bg));
								medHolder.mgButton.setBackground(outerActivity().getResources().getDrawable(R.drawable.editview_lightgray_darkbg));
								medHolder.selectedType = 3;
							}
						}
					});
					
					medHolder.picker = (LinearLayout) convertView.findViewById(R.id.medPicker);					
					medHolder.amountPicker = (NumberPicker) convertView.findViewById(R.id.medAmountPicker);					
					medHolder.amountPicker.setMinValue(0);
					medHolder.amountPicker.setWrapSelectorWheel(false);
					medHolder.amountPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);					
					medHolder.pickerUnit = (OnyxTextView) convertView.findViewById(R.id.medPickerUnitTextView);					
					medHolder.pickerCancel = (OnyxTextView) convertView.findViewById(R.id.cancelPickerTextView);
					medHolder.pickerDone = (OnyxTextView) convertView.findViewById(R.id.donePickerTextView);
					medHolder.pickerDone.setFontWithStyle("Avenir-Medium.ttf", 1);
					medHolder.blank = (FrameLayout) convertView.findViewById(R.id.blank);
					convertView.setTag(medHolder);
				}
				else {
					medHolder = (ChildPickerHolder) convertView.getTag();
				}
				// Rows with these two fixed English names skip the type buttons. Unit type 0 is
				// forced and the keypad opens at once, prefilled to one decimal when the amount is
				// nonzero.
				if(item.getName().equals("Fast-acting Insulin")||item.getName().equals("Long-acting Insulin")){
					medHolder.selectedType = 0;
					if(item.getAmount()!=0)
						AddnewActivity.this.medEntry.entryText.setText(String.format(locale,"%.1f", item.getAmount()));
					item.setUnitType(medHolder.selectedType);
					showEntryPanel(groupPosition, 0, item, true);				
				}else{
					
					// Cancel zeroes the amount and type, collapses the row and toggles its
					// selection back with toggleSelection.
					medHolder.cancelButton.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {	
							item.setAmount(0);
							item.setUnitType(0);
							currentGroupHolder.carbs.setText(item.getAmountText(locale));
							clearChildPickerButtons();
							AddnewActivity.this.listView.collapseGroup(groupPosition);
							toggleSelection(groupPosition);																						
							updateDoneButton();
							AddnewActivity.this.searchEdit.setText("");
							notifyDataSetChanged();
						}
					});
					
					// Opens the editor for the chosen type: the keypad for 0 and 3, the number
					// picker for 1 and 2. With no type chosen (-1) nothing opens, and -1 is still
					// written as the unit type.
					medHolder.continueButton.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {							
							item.setUnitType(medHolder.selectedType);
							item.setAmount(0);
							currentGroupHolder.carbs.setText(item.getAmountText(locale));
							switch(medHolder.selectedType){													
								case 0:
									showEntryPanel(groupPosition, 0, item, false);break;
								case 1:
									showPickerPanel(groupPosition, 1, item);break;
								case 2:
									showPickerPanel(groupPosition, 2, item);break;
								case 3:
									showEntryPanel(groupPosition, 3, item, false);break;
								default:
									break;
							}		
							clearChildPickerButtons();											
						}
					});
					
					// An amount of 0 shows the type buttons; a stored amount reopens the editor of
					// its unit type with the value filled in.
					if (item.getAmount() == 0) {
						medHolder.notch.invalidate();
						medHolder.notch.layoutAtTwentyPercent();
						medHolder.unitTypes.setVisibility(View.VISIBLE);
						medHolder.picker.setVisibility(View.GONE);
						medHolder.blank.setVisibility(View.GONE);
						clearChildPickerButtons();
					}
					else {
						switch(item.getUnitType()){												
						case 0:
							//show the amount with one decimal
							AddnewActivity.this.medEntry.entryText.setText(String.format(locale,"%.1f", item.getAmount()));
							showEntryPanel(groupPosition, 0, item, false);
							break;
						case 1:
							showPickerPanel(groupPosition, 1, item);
							break;
						case 2:
							showPickerPanel(groupPosition, 2, item);
							break;
						case 3:
							//show the amount as a whole number
							AddnewActivity.this.medEntry.entryText.setText(String.format("%d", (int)item.getAmount()));
							showEntryPanel(groupPosition, 3, item, false);
							break;
						default:
							break;
						}						
					}						
					AppLogger.debug("AddnewActivity.MyListAdapter.getChildView()", "curItem::::::::::::::::::::::::::::::::: : " + item.getUnitLabel());
				}
			}	
			
			return convertView;
		}
		
		/**
		 * Labels run up from 0 by carbStep: whole numbers for carbUnitIndex 0, one decimal
		 * otherwise. The top index is count - 1, so the default 500 / 1 gives count 501 and a top
		 * value of 500.
		 */
		private void populateAmountPicker() {
			int count = (int) (carbMax / carbStep) + 1;
			ArrayList<String> values = new ArrayList<String>();
			if (carbUnitIndex < 1) {
				for (int i = 0; i <= count; i++) {
					values.add(String.format("%d", (int) (i * carbStep)));
				}
			}
			else {
				for (int i = 0; i <= count; i++) {
					values.add(String.format("%.1f", i * carbStep));
				}
			}
			carbHolder.amountPicker.setDisplayedValues(values.toArray(new String[count]));
			carbHolder.amountPicker.setMaxValue(count - 1);
		}
		
		/**
		 * Opens the keypad overlay for a type 0 or 3 amount. The in-row controls are hidden and
		 * the blank frame takes a full screen height. The overlay's editor action decides the
		 * outcome: IME_ACTION_UNSPECIFIED cancels and IME_ACTION_DONE confirms. insulin is true
		 * for the two fixed rows, whose cancel also deselects.
		 */
		private void showEntryPanel(final int groupPos, int type, final ListItem item, final boolean insulin) {
			medHolder.notch.invalidate();
			medHolder.notch.layoutAtEdge();
			medHolder.unitTypes.setVisibility(View.GONE);
			medHolder.picker.setVisibility(View.GONE);
			medHolder.blank.setMinimumHeight(screenMetrics.screenHeight);
			medHolder.blank.setVisibility(View.VISIBLE);
			
			// Converts the group position to a child index among the views on screen: group 5 with
			// first visible position 3 is child 2.
			int pos = groupPos - listView.getFirstVisiblePosition();
			if (listView != null) {
				View groupView = listView.getChildAt(pos); 
				if (groupView != null) {
					GroupViewHolder holder = (GroupViewHolder)groupView.getTag();
					holder.carbs.setText(item.getAmountText(locale));
				}
			}
			
			// While open, the overlay takes focus and, being clickable, receives the touches that
			// land on it.
			entryOverlay.requestFocus();
			entryOverlay.setClickable(true);	
			// The system keyboard stays hidden; digits arrive from CustomNumberKeypad through the
			// InputConnection set up in initMedEntryViews.
			medEntry.entryText.setShowSoftInputOnFocus(false);
			if (type == 0) {
				medEntry.entryText.setHint(String.format(getString(R.string.med_defaultentry_units), decimalSeparator));
				medEntry.unitText.setText(R.string.comm_units);			
			}
			else {
				medEntry.entryText.setHint(getString(R.string.med_defaultentry_mg));
				medEntry.unitText.setText(R.string.comm_mg);			
			}
			// setDeciSeparatorByMed receives the same type, 0 or 3.
			medEntry.keypad.setDeciSeparatorByMed(type);
			
			// Replaced each time the overlay opens, so it captures the current row, item and
			// insulin flag.
			medEntry.entryText.setOnEditorActionListener(new OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_UNSPECIFIED){								
						if (insulin) {
							listView.collapseGroup(groupPos);
							toggleSelection(groupPos);	
							selectedIndex = groupPos;
							updateDoneButton();
							notifyDataSetChanged();									
							clearChildPickerButtons();
						}
						// The watcher is detached before reset and before the text is cleared,
						// because reset nulls its EditText and the watcher would otherwise use it
						// during setText.
						medEntry.entryText.removeTextChangedListener(numericWatcher);
						numericWatcher.reset();
						medEntry.entryText.setText("");
						medEntry.enteredText = "";
						entryOverlay.setClickable(false);
						entryOverlay.setVisibility(View.INVISIBLE);
						contentLayout.requestFocus();	
						 
						// Other rows return to the type buttons with amount 0. callOnClick on the
						// button of the stored type highlights it, unless that type is already the
						// chosen one, in which case the buttons are cleared.
						if(!insulin){
							item.setAmount(0);
							medHolder.notch.invalidate();
							medHolder.notch.layoutAtTwentyPercent();
							currentGroupHolder.carbs.setText(item.getAmountText(locale));
							int type = item.getUnitType();
							switch(type){	
							case 0:
								medHolder.unitButton.callOnClick();
								break;
							case 1:
								medHolder.injectionButton.callOnClick();
								break;
							case 2:
								medHolder.pillButton.callOnClick();
								break;
							case 3:
								medHolder.mgButton.callOnClick();
								break;
							}
							medHolder.unitTypes.setVisibility(View.VISIBLE);
							medHolder.picker.setVisibility(View.GONE);
							medHolder.blank.setVisibility(View.GONE);
						}
					} else if(actionId == EditorInfo.IME_ACTION_DONE){
						// Empty text means 0. Otherwise parseFloatSafe's result goes to
						// Float.parseFloat only when it is non-empty, so text it rejects leaves
						// the amount unchanged.
						String txt = String.valueOf(medEntry.entryText.getText());
						if(txt.equals("")){
							item.setAmount(0);
						}else{
							String amountText = AppUtils.parseFloatSafe(txt, decimalSeparator);
							if(!amountText.equals("")){
								item.setAmount(Float.parseFloat(amountText));
							}
						}
						clearChildPickerButtons();
						medEntry.entryText.removeTextChangedListener(numericWatcher);
						numericWatcher.reset();
						medEntry.entryText.setText("");
						medEntry.enteredText = "";												
						AddnewActivity.this.listView.collapseGroup(groupPos);
						// A nonzero amount selects and confirms the row, keeps a new ad hoc item
						// in filteredItems and logs it through sendMedUpdate; zero toggles the
						// selection back.
						if(item.getAmount()!=0){
							item.setSelected(true);
							item.setConfirmed(true);
							AppLogger.debug("AddnewActivity.MyListAdapter.getChildView(...).new OnClickListener() {...}.onClick()", " curItem.getNewData() : " +item.isNewItem()); 
							if(item.isNewItem()){
								filteredItems.add(item);
								item.setNewItem(false);
							}
							searchEdit.setText("");
							searchEdit.setHint(getResources().getString(R.string.comm_addmedicatnbtn));
							searchEdit.setGravity(Gravity.CENTER);
							sendMedUpdate("<<UTSTART>>"+item.getName()+"<<UTEND>>", 7);
						} else {
							toggleSelection(groupPos);
						}
						updateDoneButton();	
						entryOverlay.setClickable(false);
						entryOverlay.setVisibility(View.INVISIBLE);
						contentLayout.requestFocus();
					}
					return false;
				}
			});
			// The watcher is rebound for this type: 0 accepts one decimal digit up to 200, and 3
			// accepts whole numbers from 1 to 2000.
			medEntry.entryText.removeTextChangedListener(numericWatcher);
			numericWatcher.reset();
			numericWatcher.bind(type, medEntry.entryText);				
			medEntry.entryText.addTextChangedListener(numericWatcher);	
												
			entryOverlay.setVisibility(View.VISIBLE);									
			
			// Places the keypad below the row. With no amount yet it uses the row's bottom plus
			// the container's top plus the list item margin, e.g. 600 + 150 + 16 = 766 px. With an
			// amount it uses the row height instead of its bottom.
			if (listView != null) {
				View groupView = listView.getChildAt(pos); 
				if (groupView != null) {
					int delta = 0;
					if (item.getAmount() == 0) {
						delta = (int)(groupView.getBottom() + listContainer.getTop() + getResources().getDimension(R.dimen.list_item_top_bottom_margin));
					}
					else {
						delta = (int)(groupView.getHeight() + listContainer.getTop() + getResources().getDimension(R.dimen.list_item_top_bottom_margin));
					}
					
					medEntry.keypadEntry.setY(delta);
					medEntry.keypadEntry.requestLayout();
				}
			}																								
		}
		
		/**
		 * Shows the number picker for counted amounts. Type 1 picks 0 to 3 directly; type 2 picks
		 * index 0 to 40, labelled in quarter steps and stored as index * 0.25. The unit type is
		 * written to the item only when it has no amount yet.
		 */
		private void showPickerPanel(final int groupPos, final int type, final ListItem item) {
			medHolder.notch.invalidate();
			medHolder.notch.layoutAtEdge();
			medHolder.unitTypes.setVisibility(View.GONE);
			medHolder.blank.setVisibility(View.GONE);
			
			// Labels are cleared before the range changes, for the same reason as in the carb
			// picker.
			medHolder.amountPicker.setDisplayedValues(null);				
			if(type==1){	
				medHolder.pickerUnit.setText(getString(R.string.comm_injections));
				medHolder.amountPicker.setMinValue(0);
				medHolder.amountPicker.setMaxValue(3);
				if(item.getAmount()!=0){
					medHolder.amountPicker.setValue((int)item.getAmount());						
				}
				else {
					medHolder.amountPicker.setValue(0);
					item.setUnitType(type);
				}
			}else{
				medHolder.pickerUnit.setText(getString(R.string.comm_pills));
				medHolder.amountPicker.setMinValue(0);
				medHolder.amountPicker.setMaxValue(40);
				medHolder.amountPicker.setDisplayedValues(buildPillValues(0, 40, .25));									
				if(item.getAmount()!=0){
					// A stored pill amount maps back to its index: 1.5 / 0.25 gives 6.
					medHolder.amountPicker.setValue((int)(item.getAmount()/.25));
				}
				else {
					medHolder.amountPicker.setValue(0);
					item.setUnitType(type);
				}
			}
			int pos = groupPos - listView.getFirstVisiblePosition();
			if (listView != null) {
				View groupView = listView.getChildAt(pos); 
				if (groupView != null) {
					GroupViewHolder holder = (GroupViewHolder)groupView.getTag();
					holder.carbs.setText(item.getAmountText(locale));
				}
			}
			
			// Changes apply only to a selected item and show on its row when the row is on screen;
			// index 6 on the pill picker stores 1.5.
			medHolder.amountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
																							
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {					
					if(item.isSelected()){						
						item.setAmount(type==1? newVal:(float)(newVal*.25));						
						int pos = groupPos - listView.getFirstVisiblePosition();
						if (listView != null) {
							View groupView = listView.getChildAt(pos); 
							if (groupView != null) {
								GroupViewHolder holder = (GroupViewHolder)groupView.getTag();
								holder.carbs.setText(item.getAmountText(locale));
							}
						}
					}														
				}
			});
			
			// Cancel zeroes the amount and returns to the type buttons, clicking the stored type's
			// button again.
			medHolder.pickerCancel.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					item.setAmount(0);
					medHolder.notch.invalidate();
					medHolder.notch.layoutAtTwentyPercent();
					int pos = groupPos - listView.getFirstVisiblePosition();
					if (listView != null) {
						View groupView = listView.getChildAt(pos); 
						if (groupView != null) {
							GroupViewHolder holder = (GroupViewHolder)groupView.getTag();
							holder.carbs.setText(item.getAmountText(locale));
						}
					}
					int strchk = item.getUnitType();
					switch(strchk){
					case 0:
						medHolder.unitButton.callOnClick();
						break;
					case 1:
						medHolder.injectionButton.callOnClick();
						break;
					case 2:
						medHolder.pillButton.callOnClick();
						break;
					case 3:
						medHolder.mgButton.callOnClick();
						break;
					}
					medHolder.unitTypes.setVisibility(View.VISIBLE);
					medHolder.picker.setVisibility(View.GONE);
					medHolder.blank.setVisibility(View.GONE);
				}
			});
			
			// Done collapses the row. A nonzero amount selects and confirms the row, keeps a new
			// ad hoc item in filteredItems (re-sorted with the two fixed rows first) and logs it;
			// zero toggles the selection back.
			medHolder.pickerDone.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					clearChildPickerButtons();
					AddnewActivity.this.listView.collapseGroup(groupPos);
					if(item.getAmount()!=0){
						item.setSelected(true);											
						item.setConfirmed(true);
						AppLogger.debug("AddnewActivity.MyListAdapter.getChildView(...).new OnClickListener() {...}.onClick()", " curItem.getNewData() : " +item.isNewItem()); 
						if(item.isNewItem()){
							filteredItems.add(item);
							outerActivity().sortInsulinFirst(filteredItems);
							item.setNewItem(false);
						}
						searchEdit.setText("");
						searchEdit.setHint(getResources().getString(R.string.comm_addmedicatnbtn));
						searchEdit.setGravity(Gravity.CENTER);
						sendMedUpdate("<<UTSTART>>"+item.getName()+"<<UTEND>>", 7);
							
					} else {
						toggleSelection(groupPos);
					}
					updateDoneButton();	
				}
			});
			medHolder.picker.setVisibility(View.VISIBLE);										
		}
		
		/**
		 * Builds labels for min through max times step. The running value doubles as the array
		 * index, so min must be 0. When both are 0 it returns null, and steps other than 0.5 and
		 * 0.25 leave the entries null. (0, 40, .25) gives 41 labels such as "1.50", or "1,50"
		 * under a comma locale.
		 */
		private String[] buildPillValues(int min, int max, double step){
			if(max==0&&min==0)
				return null;			
			String[] newVals = new String[max-min+1];
			while(min<=max){
				Double val = min*step;
				if(step==.5){
					newVals[min] = val.toString();
				}else if(step==.25){
					newVals[min] = String.format(locale, "%.2f", val);
				}
				min++;
			}
			return newVals;
		}
		
		/**
		 * Acts on medHolder, the holder of the kind-7 child bound last.
		 */
		private void clearChildPickerButtons() {
			medHolder.selectedType = -1;
			
			medHolder.unitButton.setTextColor(getResources().getColor(R.color.addnew_childpicker_button_textcolor));
			medHolder.unitButton.setBackground(getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
			medHolder.pillButton.setTextColor(getResources().getColor(R.color.addnew_childpicker_button_textcolor));
			medHolder.pillButton.setBackground(getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
			medHolder.injectionButton.setTextColor(getResources().getColor(R.color.addnew_childpicker_button_textcolor));
			medHolder.injectionButton.setBackground(getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
			medHolder.mgButton.setTextColor(getResources().getColor(R.color.addnew_childpicker_button_textcolor));
			medHolder.mgButton.setBackground(getResources().getDrawable(R.drawable.editview_lightgray_whitebg));
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		/**
		 * Out-of-range positions give null, and so does any position while the list is empty.
		 */
		@Override
		public Object getGroup(int groupPosition) {
			if (visibleItems.size() == 0 || groupPosition >= visibleItems.size()) {
				return null;
			}
			return visibleItems.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return visibleItems.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
        
		/**
		 * Binds a group row. The root's listeners are set on every bind so they capture the
		 * current groupPosition. The row's views are registered by position for animateSwipe, and
		 * selection decides the check icon, background and title opacity.
		 */
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, 
				View convertView, final ViewGroup parent) {
			final ListItem item = (ListItem) getGroup(groupPosition);
			// A new row view gets its holder and delete listener here; a recycled one reuses both
			// from its tag.
			if(convertView==null){
				LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = myInflater.inflate(R.layout.addnew_group_list, null);
				groupHolder = new GroupViewHolder();
				groupHolder.title = (TextView)convertView.findViewById(R.id.addnew_group_list_title);
				groupHolder.title.setTypeface(screenMetrics.getLightTypeface(), Typeface.BOLD);
				groupHolder.subtitle = (TextView)convertView.findViewById(R.id.addnew_group_list_subtitle);
				groupHolder.subtitle.setTypeface(screenMetrics.getLightTypeface(), Typeface.BOLD);
				groupHolder.carbs = (TextView)convertView.findViewById(R.id.addnew_group_list_carbs);
				groupHolder.carbs.setTypeface(screenMetrics.getLightTypeface(), Typeface.BOLD);
				groupHolder.root = (RelativeLayout) convertView.findViewById(R.id.rootParent);
				if(compType == 7)
					groupHolder.carbs.setPadding(0, groupHolder.carbs.getPaddingTop(), groupHolder.carbs.getPaddingRight(), groupHolder.carbs.getPaddingBottom());
				groupHolder.checkIcon = (ImageView) convertView.findViewById(R.id.imageView1);		
				groupHolder.deleteLabel = (TextView) convertView.findViewById(R.id.delete);
				groupHolder.titleParent = (LinearLayout) convertView.findViewById(R.id.parent_addnew_group_list_title);
				groupHolder.carbsRoot = (LinearLayout) convertView.findViewById(R.id.root_addnew_group_list_carbs);
				groupHolder.layoutRoot = (LinearLayout) convertView.findViewById(R.id.layoutRoot);	
				convertView.setTag(groupHolder);
				// Created once per inflated row. Kinds 7 and 6 delete the row last swiped open
				// (pendingMedIndex or pendingFoodIndex); other kinds use the position kept in the
				// label's tag, which each bind refreshes.
				groupHolder.deleteLabel.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
					if (compType == 8) {
						AnalyticsProxy.sendEventWithProperties(getApplicationContext(), "EditEntry", "Location> EditLocation", "Delete");
					}
					AppLogger.debug("DELETECLICK", "Delete Clicked :********************** " + item.name);
						if (compType == 7) {
							if(pendingMedIndex!=-1){
								recordGroupRemoval(pendingMedIndex, parent);
							}
						}
						else if (compType == 6) {
							if(pendingFoodIndex!=-1){
								recordGroupRemoval(pendingFoodIndex, parent);
							}
						}
						else {
							recordGroupRemoval((Integer) v.getTag(), parent);
						}
						touchMode = modeSwipeClosed;						
					}					
				});				
			}
			else{
				groupHolder= (GroupViewHolder)convertView.getTag();
			}
			groupHolder.deleteLabel.setTag(groupPosition);
			
			// Accessibility path for a tap: it forces modeIdle and calls the click and expand
			// listeners the same way the touch handler does.
			groupHolder.root.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (MainActivity.accessibilityEnable(AddnewActivity.this)) {
						AppLogger.debug("AddnewActivity", "groupViewHolder.rootLayout.OnClickListener");
						touchMode = modeIdle;
						groupClickListener.onGroupClick(listView, v, groupPosition, groupPosition);
						groupExpandListener.onGroupExpand(groupPosition);				
						if (compType == 7) {
							listView.smoothScrollToPositionFromTop(groupPosition, 0);
						}
					}
				}
			});

			// Returns true for every event, so the list's own click and expand handling never runs
			// and these calls stand in for it. A horizontal travel over 100 px between down and up
			// is a swipe: leftward opens the delete label or closes the open one, rightward only
			// sets modeSwipeClosed. Down at x 500 and up at 350 is a leftward swipe; up at 450 is
			// a tap.
			groupHolder.root.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, final MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDownX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						touchUpX = event.getX();
						if (Math.abs(touchUpX - touchDownX) > 100) {
							if (touchUpX > touchDownX) {
								touchMode = modeSwipeClosed;
							}
							else {
								if (touchMode != modeSwipeOpen) {
									boolean setd = adapter.animateSwipe(groupPosition, modeSwipeOpen);
									if (compType == 7) {
										pendingMedIndex = groupPosition;
									}
									else if (compType == 6) {
										pendingFoodIndex = groupPosition;
									}
									
									if(setd){
										touchMode = modeSwipeOpen;
									}else{
										return true;
									}
								}
								else {
									adapter.animateSwipe(swipedIndex, modeSwipeClosed);
									touchMode = modeSwipeClosed;
								}
							}
						}
						else {
							touchMode = modeIdle;
							groupClickListener.onGroupClick(listView, v, groupPosition, groupPosition);
							groupExpandListener.onGroupExpand(groupPosition);				
							if (compType == 7) {
								listView.smoothScrollToPositionFromTop(groupPosition, 0);
							}
						}
						break;
					}
					return true;
			    }
			});			
			// Registered on every bind so the entries follow view recycling.
			putCheckIcon(groupPosition, groupHolder.checkIcon);
			putSwipeSubtitle(groupPosition, groupHolder.carbs);
			putSwipeLayout(groupPosition, groupHolder.titleParent);
			putSwipeTitle(groupPosition, groupHolder.deleteLabel);
			
			// Each bind moves currentGroupHolder to this row.
			currentGroupHolder = groupHolder;		
			if(item.isSelected()){	
				groupHolder.checkIcon.setVisibility(View.VISIBLE);
				groupHolder.title.setAlpha(1.0f);
				convertView.setBackgroundColor(getResources().getColor(R.color.addnew_childpicker_bg));
				groupHolder.carbs.setTextColor(getResources().getColor(R.color.addnew_list_carbs_textcolor));
				// Selected kind-7 titles are held to one ellipsized line, and on screens up to 480
				// dp wide to 45 percent of the width: a 360 dp, 1080 px screen caps the title at
				// 486 px.
				if (compType == 7) {
					DisplayMetrics metrics = getResources().getDisplayMetrics();
		            float dpWidth = metrics.widthPixels / metrics.density;
		            if(dpWidth<=480){
		            	int maxWidth = (int)(screenWidth*0.45);
		            	groupHolder.title.setMaxWidth(maxWidth);
		            }
		            groupHolder.title.setMaxLines(1);
		            groupHolder.title.setEllipsize(TruncateAt.END);		            
		            groupHolder.title.setPadding(0, 0, 0, 5);
				}				
			}else{
				groupHolder.carbs.setTextColor(getResources().getColor(R.color.addnew_list_carbs_textcolor_new));
				groupHolder.checkIcon.setVisibility(View.GONE);				
					// Unselected rows fade to 0.3 unless their name equals the ad hoc search row's
					// name.
					if (searchMatchItem != null) {
						if (searchMatchItem.getName().equals(item.getName())) {
							groupHolder.title.setAlpha(1.0f);
						}
						else {
							groupHolder.title.setAlpha(0.3f);
						}	
					}
					else {
						groupHolder.title.setAlpha(0.3f);
					}				
				convertView.setBackgroundColor(getResources().getColor(R.color.addnew_list_bg));
				if (compType == 7) {
					groupHolder.title.setMaxLines(Integer.MAX_VALUE);
					groupHolder.title.setEllipsize(null);
					groupHolder.title.setMaxWidth(screenWidth);
					groupHolder.title.setPadding(0, 0, 0, 0);
				}
				
			}
            // Only the displayed title is localized; the item keeps the English name that the
            // other name comparisons depend on.
            String displayName = item.name;
            if(displayName.equals("Fast-acting Insulin")){
            	displayName=context.getResources().getString(R.string.comm_editviewfastactingtxt);
			}else if(displayName.equals("Long-acting Insulin")){
				displayName=AddnewActivity.this.context.getResources().getString(R.string.comm_editviewlongactingtxt);
			}
			groupHolder.title.setText(displayName);		
															
			// Kind 6 shows servings and carbs for confirmed or selected rows, raising 0 servings
			// to 0.25. Carbs stay hidden while negative, as on a new row with -1. Unselected rows
			// keep the subtitle's space but hide it.
			if(compType == 6){					
				if(item.isConfirmed()||item.isSelected()){
					if(item.getServings()==0)
						item.setServings(.25f);						
					groupHolder.subtitle.setVisibility(View.VISIBLE);
					if(item.getCarbs()>=0){
						groupHolder.carbs.setText(item.getAmountText(locale));
                        groupHolder.carbs.setVisibility(View.VISIBLE);
                    }
				}else{
					groupHolder.subtitle.setVisibility(View.GONE);
					groupHolder.carbs.setVisibility(View.GONE);
				}
				groupHolder.subtitle.setText(item.getServingText(getResources().getString(R.string.comm_serving)));
				if(!item.isSelected()){
					groupHolder.subtitle.setVisibility(View.INVISIBLE);
				}	
	        }else{
	        	groupHolder.subtitle.setVisibility(View.GONE);
	        	// A selected kind-7 row with no unit label falls back to unit type 0 before its
	        	// amount text is shown.
	        	if (compType == 7 && item.isSelected()) {
	        		String type = item.getUnitLabel();
	        		if (type == null) {
	        			item.setUnitType(0);
	        		}
	        		else if (type.equals(medNames[0])) {
	        			if(item.unitLabelFor(0)==null){
	    					item.setUnitType(0);
	    				}
	        		}
					groupHolder.carbs.setVisibility(View.VISIBLE);
					groupHolder.carbs.setText(item.getAmountText(locale));
				}
				else {
					groupHolder.carbs.setVisibility(View.GONE);
				}
	        } 
			
			// The header hides only when a list of a kind other than 8 has no rows.
			if ((getGroupCount() > 0) || (compType == 8)) {
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.GONE);
			}
			return convertView;
		}
				
		/**
		 * The row leaves the list at once, but storage changes only when Done runs
		 * commitPendingChanges. The position recorded is the row's position at this moment.
		 */
		private void recordGroupRemoval(final int groupPosition, final ViewGroup view) {
			ListItem curItem = (ListItem) getGroup(groupPosition);
			removeGroupItem(groupPosition, view, curItem);																							
			hasChanges = true;
			doneText.setVisibility(View.VISIBLE);
			PendingChange pendingChange = new PendingChange(curItem, view, groupPosition, compType);
			pendingChanges.add(pendingChange);
		}
		
        /**
         * The swipe is closed before removal because animateSwipe looks up the row's views by this
         * position. The item leaves visibleItems by identity and filteredItems by its first name
         * match ignoring case. selectedIndex is recomputed afterwards, since positions shift.
         */
        protected void removeGroupItem(final int groupPosition, final ViewGroup parent, final ListItem curItem) {
        	animateSwipe(groupPosition, modeSwipeClosed);
            String removedName = curItem.getName();
        	lastGroupTitle = removedName;
            visibleItems.remove(curItem);
            for (int i= 0 ; i < filteredItems.size(); i++){
            	ListItem itemInList = filteredItems.get(i);
            	String thisItem = itemInList.getName();
           	 if (thisItem.equalsIgnoreCase(removedName)) {
					filteredItems.remove(i);
					break;
				}
     	   }
           
           selectedIndex = firstSelectedIndex();
		   notifyDataSetChanged();
		}
		
		/**
		 * Only deletable items are removed. Kinds 5, 6 and 7 are reported through
		 * sendDeleteToMiddleware, then dataManager.removeItem gets the position worked out below;
		 * for kinds 6 and 8 that stays the position recorded at removal.
		 */
		protected void deleteItem(int groupPosition, ListItem itemToDel) {
			String theGroupTitle = itemToDel.getName();
			boolean noCheck = itemToDel.isDeletable();
			if(noCheck){
				int mType = itemToDel.getType();
				switch(mType){
				case 6:
					dataManager.getLogger().sendDeleteToMiddleware(6, theGroupTitle, 1);
					break;
				case 7:
					dataManager.getLogger().sendDeleteToMiddleware(7, theGroupTitle, 1);
					break;														
				case 5:
					dataManager.getLogger().sendDeleteToMiddleware(5, theGroupTitle, 1);
					break;
				default:
					break;
				}						
				// The stored lists are indexed in their own order, not by the row's place in the
				// sorted and filtered list, so the position is looked up by name.
				int position = groupPosition;
				// indexOf gives -1 for a name missing from the stored list, and for kind 7 the
				// loop ends at types.size() when no name matches.
				if (mType == 5) {
					position = dataManager.getFoodNames().indexOf(theGroupTitle);
				} else if (mType == 7) {
					ArrayList<InsulinType> types = dataManager.getInsulinTypes();
					for (position = 0; position < types.size() && !types.get(position).getName().equals(theGroupTitle); position++);
				}
				dataManager.removeItem(compType, position, theGroupTitle);
			}						
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Matches keys as case-sensitive prefixes against filteredItems. Matching rows come first
		 * and the rest follow, both in filteredItems order. Without an exact match an ad hoc row
		 * for the key goes on top, so typing "Ap" over Apple and Banana gives Ap, Apple, Banana.
		 */
		@SuppressLint("DefaultLocale")
		public void filterItems(CharSequence s) {			
			String key = s.toString();
			boolean hasMatch = false;
			
			// The reference comparison with "" is true for any other String object. Typing the
			// same term again after a clear drops the ad hoc row at index 0, if there is one.
			if (searchTerm != "" && key.equals(searchTerm)) {
				if (!visibleItems.isEmpty() && !filteredItems.contains(visibleItems.get(0))) {
					visibleItems.remove(0);
				}
				searchTerm = "";
				notifyDataSetChanged();
			}
			//populate a filtered list according to the requested search term
			else if (!key.isEmpty()) {
				// The visible list is rebuilt from filteredItems, so a row held only in
				// visibleItems, such as an earlier ad hoc row, disappears.
				visibleItems.clear();
				ArrayList<ListItem> foundItems = new ArrayList<ListItem>();
				ArrayList<ListItem> non_foundItems = new ArrayList<ListItem>();
				for (ListItem thisItem : filteredItems) {
					if(thisItem.name.startsWith(key)){
						if (thisItem.name.equals(key)) {
							hasMatch = true;	
						}
						foundItems.add(thisItem);
					}else{
						non_foundItems.add(thisItem);
					}
				}
				
				if (!hasMatch) {
					ListItem adhocItem;
					if (compType == 5) {
						adhocItem = new ListItem(5, key);
						visibleItems.add(adhocItem);
					}
					else if (compType == 8) {
						adhocItem = new ListItem(8, key, null);
						visibleItems.add(adhocItem);
					}
					else if (compType == 6) {
						// A kind-6 ad hoc row starts with -1 carbs and is new and deletable, so
						// Done in its editor stores it. Kind-7 rows are also new and deletable,
						// while rows for kinds 5 and 8 get neither flag set here.
						adhocItem = new ListItem(6, key, -1.0f, 0.0f);
						adhocItem.setNewItem(true);
						adhocItem.setDeletable(true);
						visibleItems.add(adhocItem);
					}
					else {
						adhocItem = new ListItem(7, key);
						adhocItem.setNewItem(true);
						adhocItem.setDeletable(true);
						visibleItems.add(adhocItem);
					}
					searchMatchItem = adhocItem;
				}
				
				visibleItems.addAll(foundItems);
				visibleItems.addAll(non_foundItems);
			}else{
				searchMatchItem = null;
				
				if (!visibleItems.isEmpty() && visibleItems.get(0).getName().length() == 1) {
					visibleItems.remove(0);
					notifyDataSetChanged();
				}
			}
			
	        // Positions may have changed, so the first selected row is looked up again.
	        selectedIndex = firstSelectedIndex();
			notifyDataSetChanged();
		}		
		
		public ArrayList<ListItem> getSelectedItems() {
			return selectedItems;
		}

		public int countSelected() {
			return selectedItems.size();
		}
		
		/**
		 * Counts visible rows that are both selected and confirmed; updateDoneButton compares it
		 * with originalCount for kinds other than 5 and 8.
		 */
		public int countCheckedWithAmount() {
			int result = 0;
			for (int i = 0; i < visibleItems.size(); i++) {
				ListItem selected = visibleItems.get(i);
				if (selected.isSelected() && selected.isConfirmed()) {
					result ++;
				}
			}
			
			return result;
		}
		
		/**
		 * Exact, case-sensitive name match in the visible list; null or empty text gives -1.
		 */
		public int indexOfItem(String targetText) {
			if (targetText == null || targetText.length() == 0) {
				return -1;
			}
			int result = 0;
			for (ListItem itemInList : visibleItems) {					
				if (itemInList.name.equals(targetText)) {	
					return result;
				}
				result ++;
			}
			
			return -1;
		}
		
		public ImageView getCheckIcon(int position) {
			return checkIcons.get(position);
		}
		
		public LinearLayout getSwipeLayout(int position) {
			return swipeLayouts.get(position);
		}
		
		public TextView getSwipeSubtitle(int position) {
			return swipeSubtitles.get(position);
		}
		
		public TextView getSwipeTitle(int position) {
			return swipeTitles.get(position);
		}
		
		/**
		 * Servings limit for a confirmed item: carbMax / carbs rounded down to a quarter and
		 * capped at 20. With carbMax 500, 45 carbs gives 11.11, rounded to 11.0; 10 carbs gives
		 * 50, capped to 20; 0 or fewer carbs gives 20.
		 */
		public float maxServings(float carbs) {
			float theCarbMax = 20;
			if(carbs>0){
				theCarbMax = Math.min(20, roundDownToStep(carbMax/carbs, .25f));																				
			}
			return theCarbMax;
		}
		
		public int originalCount() {
			return originalItems.size();
		}
		
		/**
		 * Slides a deletable, unselected row. Opening moves its content and check icon left by
		 * swipeWidth (and, for kind 6, its amount text) and slides the delete label in from the
		 * right, keeping the end position. Closing reverses this only while the label is visible,
		 * then hides the label. Returns true only when a row opened.
		 */
		public boolean animateSwipe(int pos, int mode) {
			Animation hideAnim, showAnim;
			
			boolean toReturn = false;
			
			final ListItem curItem = (ListItem) getGroup(pos);	
			LinearLayout groupLayout = getSwipeLayout(pos);
			ImageView checkIcon = getCheckIcon(pos);
			TextView groupLabel = getSwipeTitle(pos);
			TextView groupSubLabel = getSwipeSubtitle(pos);
			
			if (mode == modeSwipeOpen) {
				if (curItem.isDeletable() && (!curItem.isSelected())) {				
					groupLabel.setVisibility(View.VISIBLE);
					hideAnim = new TranslateAnimation(0, -swipeWidth, 0, 0);
					hideAnim.setDuration(100);
					hideAnim.setFillAfter(true);
					
					groupLayout.startAnimation(hideAnim);
					checkIcon.startAnimation(hideAnim);
					if(curItem.getType() == 6){
						groupSubLabel.startAnimation(hideAnim);
					}				
					
					showAnim = new TranslateAnimation(swipeWidth, 0, 0, 0);
					showAnim.setDuration(100);
					showAnim.setFillAfter(true);
					groupLabel.startAnimation(showAnim);
					
					swipedIndex = pos;
					toReturn = true;
				}
			}
			else {
				if (curItem.isDeletable() && (groupLabel.getVisibility()==View.VISIBLE) && !curItem.isSelected()) {
					showAnim = new TranslateAnimation(-swipeWidth, 0, 0, 0);
					showAnim.setDuration(100);
					showAnim.setFillAfter(true);
					groupLayout.startAnimation(showAnim);
					checkIcon.startAnimation(showAnim);
					if(curItem.getType() == 6){
						groupSubLabel.startAnimation(showAnim);
					}				
					
					hideAnim = new TranslateAnimation(0, swipeWidth, 0, 0);
					hideAnim.setDuration(100);
					hideAnim.setFillAfter(false);
					groupLabel.startAnimation(hideAnim);
					
					groupLabel.setVisibility(View.GONE);	
					swipedIndex = -1;
				}						
			}
			return toReturn;
		}
		
        /**
         * Positions beyond the list are ignored. At the limit the entry at maxSelected - 1 is
         * dropped and toggled off: with maxSelected 3 and rows A, B, C chosen in that order,
         * choosing D deselects C.
         */
        public void toggleSelection(final int pos){
        	if (pos < visibleItems.size()) {
				ListItem curItem = visibleItems.get(pos);
				if(!curItem.isSelected()){
					//drop the most recent selection once the limit is reached
					if(selectedItems.size()==maxSelected){
						selectedItems.remove(maxSelected - 1).toggleSelected();
					}
					selectedItems.add(curItem);
				}else{
	 				selectedItems.remove(curItem);
				}
				curItem.toggleSelected();	
        	}
        }
        
        public boolean isGroupSelected(final int pos) {
        	if (pos < visibleItems.size()) {
        		return visibleItems.get(pos).isSelected();
        	}
        	else {
        		return false;
        	}
        }
		
		/**
		 * Position of the first selected visible row, or -1 when none is selected.
		 */
		public int firstSelectedIndex() {
			int result = -1; 
			for (ListItem thisItem : visibleItems) {
				result ++;
				if (thisItem.isSelected()) {
					return result;
				}
			}
			
			return -1;
		}
		
        /**
         * Case-insensitive check against dataManager.getFoodNames; the loop does not stop at the
         * first hit, but the result is the same.
         */
        public boolean isSavedActivity(final String name) {  		
    		ArrayList<String> savedItems = dataManager.getFoodNames();
    		boolean exists = false;
    		for(String item:savedItems){	    			
    			if(name.equalsIgnoreCase(item)){
    				exists = true;
    			}
    		}	
    		return exists;
        }
        
        /**
         * Sorts selectedItems by name in place, then compares it pairwise with originalItems via
         * sameAs. Different sizes return false; updateDoneButton compares the counts before
         * calling this.
         */
        public boolean hasChangedSelection() {
        	Collections.sort(selectedItems, AddnewActivity.itemComparator);
        	
        	boolean result = false;
        	
        	if (selectedItems.size() != originalItems.size()) {
        		return false;
        	}
        	
        	for (int i = 0; i < selectedItems.size(); i++) {
        		if (!originalItems.get(i).sameAs(selectedItems.get(i))) {
        			result = true;
        			break;
        		}
        	}
        	
        	return result;
        }
                
        /**
         * Rounds down to a multiple of step: 11.11 with step 0.25 is 44 whole steps, i.e. 11.0.
         */
        public float roundDownToStep(final float value, final float step){
        	return (int)Math.floor(value/step)*step;
        }
		
		/**
		 * Both lists take the new rows; selectedItems and originalItems stay as they were.
		 */
		public void replaceItems(ArrayList<ListItem> newItems) {
			visibleItems.clear();			
			visibleItems.addAll(newItems);
			filteredItems.clear();			
			filteredItems.addAll(newItems);
		}
		
		public void putCheckIcon(int pos, ImageView icon) {
			checkIcons.put(pos, icon);
		}
		
		public void putSwipeLayout(int pos, LinearLayout lay) {
			swipeLayouts.put(pos, lay);
		}
		
		public void putSwipeSubtitle(int pos, TextView subtitle) {
			swipeSubtitles.put(pos, subtitle);
		}
				
		public void putSwipeTitle(int pos, TextView title) {
			swipeTitles.put(pos, title);
		}
		
		/**
		 * Clears the old row when oldIndx is a valid position, then sets the new row to newStat,
		 * keeping selectedItems in step. (2, 4, true) moves the choice from row 2 to row 4; (-1,
		 * 4, false) only clears row 4.
		 */
		public void setItemSelected(int oldIndx, int newIndx, boolean newStat) {
			if (oldIndx != -1 && oldIndx < visibleItems.size()) {
				ListItem oldItem = visibleItems.get(oldIndx);
				oldItem.setSelected(false);
				selectedItems.remove(oldItem);
			}
			ListItem newItem = visibleItems.get(newIndx);
			newItem.setSelected(newStat);
			if(newStat){
				selectedItems.add(newItem);
			}else{
 				selectedItems.remove(newItem);
			}
		}
		
		public void resetFirstLoad() {
			firstLoad = true;
		}
		
			
		/**
		 * Gives the adapter's listeners the enclosing activity explicitly, for its resources and
		 * sortInsulinFirst.
		 */
		final AddnewActivity outerActivity() {
			return AddnewActivity.this;
		}
	}

	/**
	 * Sets up the keypad overlay once. The keypad writes into entryText through an InputConnection
	 * taken from that field, and one NumericInputWatcher is created for every entry panel to
	 * reuse.
	 */
	private void initMedEntryViews() {
		medEntry = new MedEntryHolder();
		medEntry.keypadEntry = (LinearLayout) entryOverlay.findViewById(R.id.keypadEntry);
		medEntry.entryText = (EditText) entryOverlay.findViewById(R.id.medEntryTextView);
		medEntry.unitText = (OnyxTextView) entryOverlay.findViewById(R.id.medEntryUnitTextView);
		medEntry.keypad = (CustomNumberKeypad) entryOverlay.findViewById(R.id.addnew_keypad);
	
		InputConnection inputConnection = medEntry.entryText.onCreateInputConnection(new EditorInfo());
		medEntry.keypad.setInputConnection(inputConnection);
		medEntry.keypad.setCancelButtonVisibility(View.VISIBLE);
		medEntry.enteredText = "";
		numericWatcher = new NumericInputWatcher();
	}

	/**
	 * Each "MedItems" string is split on "<<i>>" into name, amount and unit name;
	 * "name<<i>>2.5<<i>>unit" gives amount 2.5 and the unit's index in medNames, taking the last
	 * match or 0 when nothing matches. The extra must be present and every string must have at
	 * least three parts.
	 */
	private ArrayList<ListItem> parseMedItems() {		
		ArrayList<String> medItems = getIntent().getStringArrayListExtra("MedItems");
    	ArrayList<ListItem> newMedItems = new ArrayList<ListItem>();    		
		int index = 0;
		while(index < medItems.size()){
			ListItem tempMedItem;
			String[] parts = medItems.get(index).split("<<i>>");
			String name = parts[2];
			int type = 0;
			for(int m = 0; m< medNames.length; m++){
				if(name.equals(medNames[m])){
					type = m;
				}
			}
			String amountText = AppUtils.parseFloatSafe(parts[1], decimalSeparator);
			if(!amountText.equals("")){
				// Entries are kept only when the amount passes parseFloatSafe. The raw part is
				// what gets parsed here; UnitValueRecord writes it with a '.' separator.
				tempMedItem = new ListItem(compType, parts[0], type, Float.parseFloat(parts[1]));	
				newMedItems.add(tempMedItem);
			}			
			index++;
		}	
		return newMedItems;
	}

	/**
	 * Returns the name of the single chosen row, or "" when nothing is chosen. A name not yet
	 * stored (ignoring case) is added with addName and addNote, and loadListItems marks names
	 * found among the notes as deletable. Non-empty names are logged through sendActivityUpdate.
	 */
	protected String getSelectedActivity() {
		String rv = "";
		if (selectedIndex == -1) {
			return rv;
		}
		
		ListItem selected = (ListItem) adapter.getGroup(selectedIndex);
		String selectedTitle;
		if (selected != null) {
			selectedTitle = selected.name;
		}
		else {
			selectedTitle = "";
		}
		boolean isSaved = adapter.isSavedActivity(selectedTitle);
		if((!isSaved) && (!selectedTitle.equalsIgnoreCase(""))){	    			
			dataManager.addName(selectedTitle);		
			dataManager.addNote(selectedTitle);
		}			
		if(selectedTitle.length()>0)
			sendActivityUpdate("<<UTSTART>>"+selectedTitle+"<<UTEND>>", 5);
		return selectedTitle;
	}
	
	/**
	 * Joins each selected item's toString in selection order; no separator is added here.
	 */
	public String getChosenItemsText() {
		StringBuilder toReturn = new StringBuilder();
		ArrayList<ListItem> chosenActivities = adapter.getSelectedItems();
       	for(int i=0;i<chosenActivities.size();i++){
       		ListItem curItem = chosenActivities.get(i);
       		String actName = curItem.toString();
       		toReturn.append(actName);
       	}
       	AppLogger.debug("Chosen Item", toReturn.toString());
		return toReturn.toString();
	}

	/**
	 * Done starts hidden and shows only when the choice differs from the starting one. Kind 5: the
	 * same count with nothing chosen or nothing changed keeps it hidden. Kind 8: any selection
	 * shows it. Other kinds compare confirmed selections: two at the start and a third confirmed
	 * gives 3 against 2, so Done shows.
	 */
	protected void updateDoneButton() {
		doneText.setVisibility(View.INVISIBLE);
		if (compType == 5) {
			int size = adapter.countSelected();
			if (size == adapter.originalCount() && (size <= 0 || !adapter.hasChangedSelection())) { 
				return;
			}
		}
		else if (compType == 8) {
			if (adapter.countSelected() <= 0) {
				return;
			}
		}
		else {
			int check = adapter.countCheckedWithAmount();
			if (check == adapter.originalCount() && (check <= 0 || (!adapter.hasChangedSelection()))) { 
				return;
			}
		}
		doneText.setVisibility(View.VISIBLE);
	}	

	/**
	 * Clearing the text also refilters through the TextWatcher.
	 */
	protected void resetSearchField() {
		toggleKeyboard(false);
		searchEdit.setText("");
		searchEdit.setGravity(Gravity.CENTER);
	}

	/**
	 * Builds "5;" + itemData and stores it with addNewItemToDB only when the screen is kind 5.
	 */
	protected void sendActivityUpdate(String itemData, int activityType) {
		String updates = "";
		updates = "5;" + itemData;
		if(compType==5)
			dataManager.getLogger().addNewItemToDB("insertorupdatelistdata", updates);
	}
	/**
	 * Same pattern for kind 6, with the amount appended: 4.5 gives "6;" + itemData + ";4.5".
	 */
	protected void sendFoodUpdate(String itemData, int activityType,float amt) {
		String updates = "";
		updates ="6;" + itemData+";"+amt;
		if(compType==6)
			dataManager.getLogger().addNewItemToDB("insertorupdatelistdata", updates);
	}
	protected void sendMedUpdate(String itemData, int activityType) {
		String updates = "";
		updates = "7;" + itemData;
		if(compType==7)
			dataManager.getLogger().addNewItemToDB("insertorupdatelistdata", updates);	
	}
	
	/**
	 * Name of the row at selectedIndex, or "" when nothing is chosen or the position is out of
	 * range.
	 */
	protected String getSelectedLocationName() {
		int curIndex = selectedIndex;
		if (curIndex == -1) {
			return "";
		}
		else {
			ListItem curItem = (ListItem) adapter.getGroup(curIndex);
			if (curItem != null) {
				return curItem.getName();
			}
			else {
				return "";
			}
		}
	}
	
	/**
	 * With true, rows whose location serializes like the current location take its new data, with
	 * its getTimestamp text as their name; the row objects are shared with the adapter, so a
	 * redraw shows the change. With false, the screen switches to edit mode and rebuilds the list
	 * from saved tags plus the current location. In both cases selected rows are expanded and show
	 * Done.
	 */
	private void refreshLocations(boolean isEditChange) {
		ReadingEntry currentLocation = dataManager.getCurrentLocation();
		if (isEditChange) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getLocation().serialize().equals(currentLocation.serialize())) {
					items.get(i).setLocation(currentLocation);
					items.get(i).setName(currentLocation.getTimestamp());
				}
			}
		}
		else {
			locationType = 1;
			titleText.setText(getResources().getString(R.string.comm_editlocationtxt));
			searchEdit.setVisibility(View.GONE);
			headerView=View.inflate(this, R.layout.addnew_taggedlocation_header_layout, null);
			listView.addHeaderView(headerView);
			
			items.clear();
			selectedIndex = -1;
			String tagText = currentLocation.getTimestamp();
			ArrayList<String> tagList = dataManager.getSortedLocationTags();
			HashMap<String, ReadingEntry> tagHash = dataManager.getLocationsByTag();
			
			ListItem curListItem;
			// The current location gets its own selected row when its tag is not among the saved
			// ones; rows with the three default tag names are made non-deletable.
			if(!tagList.contains(tagText)){
				curListItem = new ListItem(compType, tagText, currentLocation);
				if(tagText.equals(getResources().getString(R.string.comm_editviewhometxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewworktxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewgymtxt))){
					curListItem.setDeletable(false);
	 			}
				curListItem.setSelected(true);
				items.add(curListItem);
	 		}
			
			if (tagList.size() > 0) {
				for (int i = 0; i < tagList.size(); i++) {
					String curTag = tagList.get(i);
					ReadingEntry savedLine = tagHash.get(curTag);	
					ListItem listItem;
					// The saved entry with the current tag is replaced by the current location and
					// preselected.
					if (tagText.equals(curTag)) {
						listItem = new ListItem(compType, tagText, currentLocation);
						listItem.setSelected(true);
					}
					else {
						listItem = new ListItem(compType, curTag, savedLine);
					}
					if(curTag.equals(getResources().getString(R.string.comm_editviewhometxt)) ||  curTag.equals(getResources().getString(R.string.comm_editviewworktxt)) ||  curTag.equals(getResources().getString(R.string.comm_editviewgymtxt))){
						listItem.setDeletable(false);
		 			}
					items.add(listItem);
				}
			}
			// Sorting also sets selectedIndex, and replaceItems hands the new rows to the adapter.
			sortAndPinDefaults();
			adapter.replaceItems(items);
		}
		
		listView.invalidate();
		adapter.notifyDataSetChanged();
		// After replaceItems, items and the adapter's rows share positions, so one index serves
		// both.
		for (int i = 0; i < items.size(); i++) {
			if (adapter.isGroupSelected(i)) {
				listView.expandGroup(i);
				doneText.setVisibility(View.VISIBLE);  
			}
			else {
				listView.collapseGroup(i);
			}
		}
	}

    /**
     * Sorts by name, then moves each default tag to the front as it is met, so the last default in
     * sorted order ends up first: [a, D1, D2, b] becomes [D2, D1, a, b]. selectedIndex becomes the
     * position of the last selected row.
     */
    private void sortAndPinDefaults() {
		Collections.sort(items, itemComparator);
		for(int i=0;i<items.size();i++){
			String data = items.get(i).getName();		
			if(data.equals(getResources().getString(R.string.comm_editviewgymtxt)) || data.equals(getResources().getString(R.string.comm_editviewworktxt)) || data.equals(getResources().getString(R.string.comm_editviewhometxt))){
				ListItem temp = items.get(i);
				items.add(0,temp);
				items.remove(i + 1);
			}
		}	
		
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSelected()) {
				selectedIndex = i;
			}
		}
	}	
	
	/**
	 * Applies queued removals in the order they were made. Each item goes through deleteItem with
	 * the position it had when removed; location entries are also marked pending sync and written
	 * together after all the deletes.
	 */
	private void commitPendingChanges() {
		pendingSaves.clear();
		boolean isLocation = (compType == 8);
		if (pendingChanges.size() > 0) {
			for (int i=0 ; i < pendingChanges.size(); i++) {
				PendingChange pendingChange = pendingChanges.get(i);
				int groupPosition = pendingChange.getPosition();
				ListItem permanentItem = pendingChange.getItem();
				if (isLocation) {	
					ReadingEntry entry = permanentItem.getLocation();
					if (entry != null) {
						entry.markPendingSync();
						pendingSaves.add(entry);
					}
				}
				adapter.deleteItem(groupPosition, permanentItem);
			}
			
			if (pendingSaves.size() > 0) {
				dataManager.writeLocations(pendingSaves);
			}
		}
	}
	
	private void clearDirtyFlag() {
		hasChanges = false;
	}
	
	/**
	 * Fills items for compType and sets listState, the adapter's selection limit: 10 for kind 6
	 * and 3 for kind 7 (both return early), 1 for kinds 5 and 8, unchanged for any other kind.
	 */
	private void loadListItems() {
		items.clear();
		
		if(compType==5){
			ArrayList<String> potentialItems = dataManager.getFoodNames();
			ArrayList<String> greyNames = dataManager.getNotes();
			Bundle b = getIntent().getExtras();
			String newActivitiesText="";
			if(b==null)
				b=new Bundle();
			// The previous choice passed in "NewActivities" is preselected by a case-insensitive
			// name match; when several rows match, the last one wins.
			newActivitiesText=b.getString("NewActivities");	
			if(newActivitiesText==null)
				newActivitiesText="";
			
			ListItem curListItem;
			selectedIndex = -1;
			for(int t=0; t<potentialItems.size(); t++){
				curListItem = new ListItem(compType, potentialItems.get(t));
				for(int x=0; x<greyNames.size(); x++){ 	
					String grey = greyNames.get(x);
					// Names also found among the notes, ignoring case, are marked deletable.
					if(grey.equalsIgnoreCase(curListItem.name)){					
						curListItem.setDeletable(true);	
					}
				}
				if(potentialItems.get(t).equalsIgnoreCase(newActivitiesText)){
					selectedIndex = t;
				}
				items.add(curListItem);
			}
			
			if (selectedIndex != -1) {
			    items.get(selectedIndex).setSelected(true);
			}
		}
		else if(compType==6){
			//create each item in the list of possible foods to select from
			//put the carb values into the items
			ArrayList<CarbRecord> records = dataManager.getFoodItems();
			// Rows named in "FoodItems" start selected, so that extra must be present. Their
			// servings come from pending records with the same label, read through getCarbs.
			ArrayList<String> newFoodItems = getIntent().getStringArrayListExtra("FoodItems");							
	    	ArrayList<CarbRecord> foodSetting = dataManager.getPendingItems();
			boolean pendingUpdate = false;
			if (foodSetting!=null&&foodSetting.size()>0)
				pendingUpdate = true;
			ListItem curListItem;
			int foodCount=newFoodItems.size();
			toggleKeyboard(false);
			for(int i = 0; i < records.size(); i++){
				CarbRecord thisRecord = records.get(i);
				curListItem = new ListItem(compType, thisRecord.getLabel(), thisRecord.getValue(), 0.0f);
				curListItem.setNewItem(false);
				curListItem.setDeletable(true);
				items.add(curListItem);
				if(newFoodItems.size()>0){
					int y = 0;
					while(y < foodCount){
						if(newFoodItems.get(y).equals(thisRecord.getLabel())){
							items.get(i).setSelected(true);								

								if (pendingUpdate) {
									for (int z = 0; z < foodSetting.size(); z++) {
										CarbRecord cur = foodSetting.get(z);
										if (cur.getLabel().equals(thisRecord.getLabel())) {
											items.get(i).setServings(cur.getCarbs());	
										}
									}
								}
						}
						y++;
					}
				}											
			}
			listState = 10;
			return;
		}	
		else if(compType==7){
			ArrayList<ListItem> pendingMedItems = parseMedItems();
			ArrayList<InsulinType> potentialItems = dataManager.getInsulinTypes();
			for(int i=0; i< potentialItems.size(); i++){
				String theInsType = potentialItems.get(i).getName();
				ListItem item = new ListItem(compType, theInsType, 0.0f, 0.0f);
                // The two fixed rows cannot be deleted. A row named among the parsed "MedItems"
                // entries starts selected with that entry's unit type and amount.
                if(theInsType.equals("Fast-acting Insulin") || theInsType.equals("Long-acting Insulin")){
                	item.setDeletable(false);
                }else{
                	item.setDeletable(true);
                }
				if(pendingMedItems.size()>0){
					for(int m=0; m< pendingMedItems.size(); m++){
						String pendingName = pendingMedItems.get(m).getName();
						if(pendingName.equals(theInsType)){
							item.setSelected(true);
							item.setUnitType(pendingMedItems.get(m).getUnitType());
							item.setAmount(pendingMedItems.get(m).getAmount());
						}
					}
				}
		 		items.add(item);
			}
			// sortInsulinFirst puts the two fixed rows at the top.
			sortInsulinFirst(items);
			listState = 3;
			return;
		}
		else if(compType == 8) {
			HashMap<String, ReadingEntry> tagHash = dataManager.getLocationsByTag();
			ReadingEntry currentLocation = dataManager.getCurrentLocation();	
			Bundle b = getIntent().getExtras();
			// Kind 8 requires extras, since getInt is called on the bundle directly.
			locationType = b.getInt("LocationType");
			selectedIndex = -1;
			if (locationType == 0) {							
				ArrayList<String> potentialItems = dataManager.getLocationTags();

				ListItem curListItem;
				for(int t=0; t<potentialItems.size(); t++){
					String tagText = potentialItems.get(t);
					// With locationType 0 only tags without a saved location are offered.
					if (!tagHash.containsKey(tagText)) {
						curListItem = new ListItem(compType, tagText, null);
						if(tagText.equals(getResources().getString(R.string.comm_editviewhometxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewworktxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewgymtxt))){
							curListItem.setDeletable(false);
			 			}
						items.add(curListItem);
					}
				}	
			}
			else {
				titleText.setText(getResources().getString(R.string.comm_editlocationtxt));
				searchEdit.setVisibility(View.GONE);
				headerView=View.inflate(this, R.layout.addnew_taggedlocation_header_layout, null);
				listView.addHeaderView(headerView);
				
				ArrayList<String> tagList = dataManager.getSortedLocationTags();
				
				String tagText = currentLocation.getTimestamp();
				boolean alreadyListed = false;
				if (tagList.size() > 0) {
					alreadyListed = tagList.contains(tagText);
					for (int i = 0; i < tagList.size(); i++) {
						String curTag = tagList.get(i);
						ReadingEntry savedLine = tagHash.get(curTag);	
						ListItem item;
						// The saved entry that serializes like the current location is listed
						// under the current tag, and preselected when that tag matches.
						if (currentLocation.serialize().equals(savedLine.serialize())) {
							item = new ListItem(compType, tagText, currentLocation);
							curTag = tagText;
							alreadyListed = true;
						}
						else {
							item = new ListItem(compType, curTag, savedLine);
						}
						if(curTag.equals(getResources().getString(R.string.comm_editviewhometxt)) ||  curTag.equals(getResources().getString(R.string.comm_editviewworktxt)) ||  curTag.equals(getResources().getString(R.string.comm_editviewgymtxt))){
							item.setDeletable(false);
			 			}
						if (tagText.equals(curTag)) {
							item.setSelected(true);
						}
						items.add(item);
					}
					
					// When the current location matched no saved entry and its tag is not among
					// the saved ones, it is added as a selected row.
					if (!alreadyListed) {
						ListItem item = new ListItem(compType, tagText, currentLocation);
						item.setSelected(true);
						if(tagText.equals(getResources().getString(R.string.comm_editviewhometxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewworktxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewgymtxt))){
							item.setDeletable(false);
			 			}
						items.add(item);
					}
					
					sortAndPinDefaults();
				}
				else {
					// With no saved tags the current location is the only row, so selectedIndex is
					// 0.
					ListItem item = new ListItem(compType, tagText, currentLocation);
					if(tagText.equals(getResources().getString(R.string.comm_editviewhometxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewworktxt)) ||  tagText.equals(getResources().getString(R.string.comm_editviewgymtxt))){
						item.setDeletable(false);
		 			}
					item.setSelected(true);
					selectedIndex = items.size();
					items.add(item);
				}
			}	
		}
		else {
			return;
		}
		
		// Only kinds 5 and 8 reach this point, ending with listState 1.
		toggleKeyboard(false);
		listState = 1;
	}

	/**
	 * true shows the soft keyboard with a visible cursor and left alignment; false hides it from
	 * the search field's window and centres the field.
	 */
	public void toggleKeyboard(boolean show){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (show) {
			searchEdit.setCursorVisible(true);
			searchEdit.setGravity(Gravity.START);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		} else {
			searchEdit.setCursorVisible(false);
			searchEdit.setGravity(Gravity.CENTER);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();	
		// ActivityHelper.updateState is called on both pause and resume.
		ActivityHelper.updateState();				
	}
	
	@Override
	protected void onResume(){
		super.onResume();	
		ActivityHelper.updateState();
		// The location notice is checked again on every resume.
		showLocationPrompt();
	}
	
	/**
	 * For a kind-8 tag screen, shows a notice on each resume until OK is pressed. OK sets
	 * "firstTagLocationPrompt" in the "Onyx_Pref" preferences to 1, after which the notice no
	 * longer appears.
	 */
	private void showLocationPrompt() {		
		if(compType==8 && (locationType==0)){
			prefs = getSharedPreferences("Onyx_Pref", 0);
			int shown=prefs.getInt("firstTagLocationPrompt", 0);
			if(shown==0){
				AnalyticsProxy.sendEventWithValue(context,"EditEntry", "Location> TagLocation");
				
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.editview_approximate_location);			
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);				
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				
				TextView txtView = (TextView) dialog.findViewById(R.id.appLocationTitle);
				txtView.setText(getResources().getString(R.string.comm_approximatelocationhdr));
				
				txtView = (TextView) dialog.findViewById(R.id.appLocationMsg);
				txtView.setText(getResources().getString(R.string.comm_approximatelocationtxt));
								
				Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {						
						AnalyticsProxy.sendEventWithProperties(context,"EditEntry", "Location> TagLocation","ApproximateLocationPopup> OK ");
						Editor edit=prefs.edit();
						edit.putInt("firstTagLocationPrompt",1);
						edit.commit();
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		}
	}
	
	/**
	 * Validates every keypad edit and rolls a rejected one back to the previous text. OK marks the
	 * current edit as accepted; bind sets decimalAllowed and reset clears it.
	 */
	private class NumericInputWatcher implements TextWatcher {
		NumberFormat formatter;
		String curr;
		EditText theEdit;
		String prev;
		boolean OK;
		boolean decimalAllowed;
		
		NumericInputWatcher() {
			theEdit = null;
			prev = "";
			curr = "";
			OK = true;
			decimalAllowed = false;
		}
		
		/**
		 * Creates the locale NumberFormat on first use. Types 0 and 3 set decimalAllowed; any
		 * other type keeps the false left by reset.
		 */
		public void bind(int type, EditText editText) {
			if (formatter == null) {
				formatter = NumberFormat.getInstance(locale);
			}
			switch (type) {
			case 0:
				decimalAllowed = true;
				break;
			case 3:
				decimalAllowed = false;
				break;
			default:
				break;
			}
			theEdit = editText;
		}
		
		public void reset() {
			theEdit = null;
			prev = "";
			curr = "";
			OK = true;
			decimalAllowed = false;
		}
		
		/**
		 * The text before the edit is kept for rollback.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			theEdit.setCursorVisible(false);
			prev = s.toString();
		}
		/**
		 * Empty text is always accepted. With decimals and no separator, parseIntSafe's value must
		 * be at most 200 without a leading zero. A separator just typed passes after a whole part
		 * other than 200. With ',' as separator, "12,5" passes and "200,5" fails, since one digit
		 * after the separator is parsed by the NumberFormat and checked against 200; "12,34"
		 * fails. Without decimals the value must be from 1 to 2000.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			curr = s.toString();
			if (!curr.equals("")) {
				if (decimalAllowed) {
					if(curr.contains(decimalSeparator)){
						//check for parsing double
						if (curr.endsWith(decimalSeparator)) {
							if (curr.length() > prev.length()) {
								curr = curr.substring(0, curr.length() - 1);
								String val = AppUtils.parseIntSafe(curr, decimalSeparator);
								if(!val.equals("")){
									if (Integer.parseInt(val) != 200) {
										return;
									}
								}
							}
							else {
								return;
							}
						}
						
						else if(curr.indexOf(decimalSeparator)==curr.length()-2) {
							try {
								Float val;
								val = formatter.parse(curr).floatValue();
								if(val>200) {
									OK = false;
								}
								return;
							} catch (ParseException e) {
								if (AppLogger.logsEnabled) {
									e.printStackTrace();
								}
								return;
							}
						}
					}
					else{
						//check for parsing int
						String val = AppUtils.parseIntSafe(curr, decimalSeparator);
						if(!val.equals("")){
							if (Integer.parseInt(val) <= 200 && !(val.startsWith("0") && val.length() > 1)) {
								return;
							}
						}
					}
				}
				else {
					String val = AppUtils.parseIntSafe(curr, decimalSeparator);
					if(!val.equals("")){
						int digits = Integer.parseInt(val);
						if(digits <= 2000 && digits != 0){
							return;
						}
					}
				}
				OK = false;
			}
			
		}

		/**
		 * A rejected edit restores prev with the watcher detached, so the restore is not validated
		 * again, and puts the cursor at its end; an accepted edit only moves the cursor to the
		 * end.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (!OK) {
				theEdit.removeTextChangedListener(this);
				theEdit.setText(prev);
				theEdit.setCursorVisible(true);
				theEdit.setSelection(prev.length());
				OK = true;
				theEdit.addTextChangedListener(this);
			}
			else {
				theEdit.setCursorVisible(true);
				theEdit.setSelection(s.length());
			}
		}
	}
	
	/**
	 * One per inflated group row, kept in the row's tag.
	 */
	final private class GroupViewHolder {
		TextView title;
		RelativeLayout root;
		TextView subtitle;
		TextView carbs;
		ImageView checkIcon;
		TextView deleteLabel;
		LinearLayout carbsRoot;
		LinearLayout layoutRoot;
		LinearLayout titleParent;            
	}
	
	final private class MedEntryHolder {
		LinearLayout keypadEntry;
		EditText entryText;
		OnyxTextView unitText;
		CustomNumberKeypad keypad;
		String enteredText;
	}
	
	final private class ChildPickerHolder {
		NotchView notch;
		LinearLayout unitTypes;
		OnyxTextView unitButton, pillButton, injectionButton, mgButton, cancelButton, continueButton;
		LinearLayout picker;
		NumberPicker amountPicker;
		OnyxTextView pickerUnit, pickerCancel, pickerDone;
		FrameLayout blank; 
		/**
		 * -1 when no type button is chosen, otherwise 0 to 3 as set by the type buttons.
		 */
		int selectedType = -1;	
	}
	
	final private class LocationHolder {
		NotchView notch;
		OnyxTextView address;
		OnyxTextView editTagButton;
		OnyxTextView editAddressButton;
	}
	
	final private class CarbPickerHolder {
		OnyxTextView cancelButton, continueButton, editCarbsButton, doneButton, explanation;
		NumberPicker amountPicker, servingPicker, unitPicker, secondaryPicker;
	}

	/**
	 * Sorts by name, then in one pass pulls "Fast-acting Insulin" to position 0 and "Long-acting
	 * Insulin" to position 1: [A, Fast, Long, Z] becomes [Fast, Long, A, Z]. The insert shifts
	 * later rows right by one, which the remove at i + 1 accounts for.
	 */
	public void sortInsulinFirst(ArrayList<ListItem> items){
		//sort with insulin always first		
		Collections.sort(items, itemComparator);
		for(int i=0;i<items.size();i++){
			String data = items.get(i).getName();
			if(data.equals("Fast-acting Insulin") && i!=0){
				items.add(0,items.get(i));
				items.remove(i + 1);
			}
			else if (data.equals("Long-acting Insulin") && i!=1){
				items.add(1,items.get(i));
				items.remove(i + 1);
			}			
		}
	}

	/**
	 * From API 24 the base context is localized to the language part of the stored code, so
	 * "pt_BR" becomes "pt"; older versions use the base context as given.
	 */
	@Override
	protected void attachBaseContext(Context contextBase){
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
			String lang = AppUtils.getLanguageCode(contextBase);
			String[] parts = lang.split("_");
			lang=parts[0];
			Context context1 = LocaleContextWrapper.createLocalizedContext(contextBase, lang);
			super.attachBaseContext(context1);
		}else{
			super.attachBaseContext(contextBase);
		}
	}
	
	/**
	 * Results without data are ignored entirely. Request 3000 comes from the location edit
	 * buttons; on RESULT_OK the rows are refreshed from the edited location when its text is not
	 * empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (data == null) {
	    	return;
	    }
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == 3000){
			String address = dataManager.getCurrentLocation().toString();
			if (!address.isEmpty()) {
				refreshLocations(true);
			}
		}
	}
	
	/**
	 * Submitting text equal to a visible row's name selects that row. Kinds 5 and 8 follow the
	 * single-choice rules; lists with listState 3 or 10 toggle the row and expand it. Text with no
	 * exact match changes nothing.
	 */
	protected void onSearchSubmit() {
		String targetText = searchEdit.getText().toString();
		int foundIndex = adapter.indexOfItem(targetText);
		if (foundIndex != -1) {
			if (compType == 5 || compType == 8) {
				if (selectedIndex == foundIndex) {
					adapter.setItemSelected(-1, foundIndex, false);
					selectedIndex = foundIndex;
				} else {
					if (selectedIndex == -1) {
						adapter.setItemSelected(-1, foundIndex, true);
						selectedIndex = foundIndex;
					} else if (selectedIndex != foundIndex) {
						adapter.setItemSelected(selectedIndex, foundIndex, true);
						selectedIndex = foundIndex;
					}
				}
				adapter.notifyDataSetChanged();
			} else if (listState == 3 || listState == 10) {
				if (adapter.getGroupCount() > foundIndex) {
					adapter.toggleSelection(foundIndex);
   					listView.expandGroup(foundIndex);
				}
				listView.invalidate();
			}
			updateDoneButton();
		}
	}
	
	ArrayList<ListItem> items; 				//primary list of items in the table for the current state
	int listState;							//state of current table data
	/**
	 * Views of the keypad overlay, created once in initMedEntryViews.
	 */
	MedEntryHolder medEntry;
	/**
	 * Screen size, dp conversion and the light typeface, shared by the activity and the adapter.
	 */
	UiMetrics screenMetrics;	
	/**
	 * Row last swiped open on a kind-7 list (the next field does the same for kind 6); that row's
	 * delete label removes it. Both stay -1 until a swipe.
	 */
	private int pendingMedIndex = -1;
	private int pendingFoodIndex = -1;
	DataManager dataManager;		
}
