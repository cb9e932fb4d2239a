/*
 * Builds the Android edit panel for one activity entry: a button that opens AddnewActivity for a
 * result, plus a duration row and an intensity row that show the committed values. Tapping a row
 * makes showPanel swap contentLayout's children for a full panel whose picker sheet slides up from
 * the bottom. Done copies the picker choice into the selected* fields and their display strings,
 * and Cancel puts the picker back to those committed values; both then call showPanel(stateMain),
 * which redraws the rows from the strings. The host EditviewActivity pushes data in through
 * setActivity, restoreSelection and setSelectedDuration, and reads it back with the getters. All
 * of these need buildLayout to have run first, which the constructor does.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.analytics.AnalyticsProxy;
import app.util.AppUtils;
import com.soltetix.contour.Constants;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

public class EditActivityPanel extends EditScrollView{
	
	/**
	 * Shared singleton; here it is read only once, to fill activityNames.
	 */
	DataManager sessionData;
	LinearLayout activityRow;
	LinearLayout durationRow;
	LinearLayout intensityRow;
	LinearLayout contentLayout;
	
	LabelBox durationRowView;
	LabelBox intensityRowView;
	
	TextView activityButton;
	
	TextView label;
	
	LinearLayout durationPanel;
	NumberPicker durationPicker;
	LabelBox durationPanelView;
	LinearLayout durationPickerSheet;
	
	LinearLayout	intensityPanel;
	NumberPicker	intensityPicker;
	LabelBox		intensityPanelView;
	LinearLayout   intensityPickerSheet;
	
	/**
	 * Panel ids stored in currentPanel; showPanel and onDraw branch on them.
	 */
	final int stateMain=0;
	final int stateDuration=1;
	final int stateIntensity=2;

	
	/**
	 * Sheet heights in pixels, used as the slide distance. Zero means not yet measured, and onDraw
	 * measures each one the first time its panel is shown.
	 */
	int intensitySheetHeight=0;
	int durationSheetHeight=0;
	
	/**
	 * Position of the duration picker, kept in step by the picker listener, restoreSelection and
	 * setSelectedDuration; buildLayout uses its starting value of 0.
	 */
	int durationPickerIndex=0;
	
	Context context;
	ArrayList<TextView> textViews;
	
	/**
	 * Committed values: selectedIntensity indexes intensityLabels (0..3), and selectedDuration is
	 * a minute count parsed from durationValues.
	 */
	int		selectedIntensity;
	int     selectedDuration;
	int 	currentPanel;
	
	/**
	 * Display strings copied into the main rows by showPanel(stateMain). They only change on Done,
	 * restore, set or reset, so picker movement alone never reaches the main view.
	 */
	String activityText,durationText,intensityText;
	String selectedActivity;
	String totalDurationLabel,minuteLabel,intensityLabel,addActivityLabel;
	String[] intensityLabels;
	ArrayList<String> activityNames;
	
	final String[] durationValues =Constants.DURATION_VALUES;
	/**
	 * Set true when setActivity receives an empty name; this class never sets it back, so every
	 * later restoreSelection call does nothing.
	 */
	boolean activityCleared;
	

	/**
	 * All the label strings and the initial texts are set before buildLayout, because buildLayout
	 * passes durationText, intensityText and activityText into the widgets it creates.
	 */
	public EditActivityPanel(Context context) {
		super(context);
		this.context=context;
		currentPanel=stateMain;
		selectedActivity="";
		selectedDuration=0;
		selectedIntensity=0;
		activityCleared = false;
		
		sessionData=DataManager.getInstance();
		activityNames=new ArrayList<String>();
		activityNames.addAll(sessionData.getFoodNames());
		textViews=new ArrayList<TextView>(); 
		
		//labels
		totalDurationLabel=getResources().getString(R.string.comm_totaldurationbtn1);
		minuteLabel=getResources().getString(R.string.comm_minbtn);
		intensityLabel=getResources().getString(R.string.comm_intensitybtn);
		addActivityLabel=getResources().getString(R.string.comm_addeditactivitytxt);
		
		// The four entries line up with intensityPicker's range of 0..3, so an intensity value is
		// used directly as an index into this array.
		intensityLabels=new String[4];
		intensityLabels[0]=getResources().getString(R.string.comm_nonebtn);
		intensityLabels[1]=getResources().getString(R.string.comm_lightbtn);
		intensityLabels[2]=getResources().getString(R.string.comm_moderatebtn);
		intensityLabels[3]=getResources().getString(R.string.comm_intensebtn);
		
		//initial values of widgets
		durationText=selectedDuration+" "+minuteLabel;
		intensityText=intensityLabels[selectedIntensity];
		activityText=addActivityLabel;

		
		
		buildLayout();
		
	}
	
	/**
	 * Puts back only the committed numbers and display strings; selectedActivity, the picker
	 * positions and the panel header boxes keep their current state.
	 */
	private void resetSelection()
	{
		//initial values of widgets
		activityText=addActivityLabel; 
		selectedDuration=0;
		selectedIntensity=0;
		durationText=selectedDuration+" "+minuteLabel;
		intensityText=intensityLabels[selectedIntensity];
	}
	

	/**
	 * Creates three view trees. contentLayout holds the main rows and is added to this view.
	 * durationPanel and intensityPanel are kept detached, and showPanel later places one of them
	 * inside contentLayout.
	 */
	protected void buildLayout() { 
		
		int buttonHeight=0;
		LinearLayout.LayoutParams params; 
		FrameLayout.LayoutParams frmParams;	
		
		// Device types 1 and 2 both get pickers scaled by 1.5 below; any other value keeps normal
		// size.
		int deviceType = AppUtils.getDeviceConfig(context);
	
		//main view
		
			//main layout
			contentLayout=new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				
			//add activity button
			buttonHeight=(int) getResources().getDimension(R.dimen.addactivity_btn_height);
			activityRow=new LinearLayout(context);
			activityRow.setLayoutParams(new LinearLayout.LayoutParams(contentWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
			activityRow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			activityRow.setPadding(0, horizontalPadding, 0, horizontalPadding);
			
			activityButton=new TextView(context); 
			activityButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,buttonHeight));
			activityButton.setGravity(Gravity.CENTER);
			activityButton.setText(activityText);
			activityButton.setContentDescription(context.getString(R.string.COMM_editActivityvoice));
			activityButton.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
			activityButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getInteger(R.integer.edit_addbutton_fontsize));
			activityButton.setTypeface(romanTypeface);
			activityButton.setBackground(getResources().getDrawable(R.drawable.editview_whitebg));
			// Starts AddnewActivity with request code 1, passing type 5 and the current activity
			// name. The cast requires the context to be an EditviewActivity.
			activityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsProxy.sendEventWithProperties(getContext(), "EditEntry", "Activity", "AddActivity");
				  Intent newActivity = new Intent(context,AddnewActivity.class);
				  newActivity.putExtra("NewCompType", 5);
				  newActivity.putExtra("NewActivities", selectedActivity);
				  ((EditviewActivity)context).startActivityForResult(newActivity, 1);
			
			}
		});
			activityRow.addView(activityButton);
			contentLayout.addView(activityRow);
			
			//duration
			durationRow=new LinearLayout(context);
			durationRow.setLayoutParams(new LinearLayout.LayoutParams(contentWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
			durationRow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			durationRow.setPadding(0, horizontalPadding, 0, horizontalPadding);
			contentLayout.addView(durationRow);
			
			durationRowView=new LabelBox(getContext(),totalDurationLabel,durationText, false);
			durationRow.addView(durationRowView);
			// Rows open their panel only when the LabelBox's inner box is tapped.
			durationRowView.box.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//show duration panel
				showPanel(stateDuration);
			}
		});
		
			
			//intensity
			label=new TextView(context);
			label.setText(intensityLabel);
			intensityRow=new LinearLayout(context);
			intensityRow.setLayoutParams(new LinearLayout.LayoutParams(contentWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
			intensityRow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			intensityRow.setPadding(0, horizontalPadding, 0, horizontalPadding);
			contentLayout.addView(intensityRow);
			
			intensityRowView=new LabelBox(getContext(),intensityLabel,intensityText, false);
			intensityRow.addView(intensityRowView);
			intensityRowView.box.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//show activity intensity panel
				showPanel(stateIntensity);
			}
		});
		
		
			this.addView(contentLayout);
			
		//add activity duration view
		durationPanel=new LinearLayout(getContext());
		frmParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		durationPanel.setLayoutParams(frmParams);
		durationPanel.setOrientation(LinearLayout.VERTICAL);
		durationPanel.setGravity(Gravity.CENTER);
		
		//panel content
		//1.panel header
		LinearLayout durationTitle=new LinearLayout(getContext());
		params=new LinearLayout.LayoutParams(contentWidth,LayoutParams.WRAP_CONTENT);
		params.setMargins(0, horizontalPadding, 0, horizontalPadding);
		durationTitle.setLayoutParams(params);
			// This header box works as scratch state: the picker listener writes the current
			// choice into it, and Done reads the index back with getChosenIndex.
			durationPanelView=new LabelBox(getContext(),totalDurationLabel,minuteLabel, false);		
			durationTitle.addView(durationPanelView);
	
		durationPanel.addView(durationTitle);
		
		
		//2.panel content(picker)
		//top bar
		durationPickerSheet=new LinearLayout(getContext());
		params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);
 		params.weight=1f;
		durationPickerSheet.setLayoutParams(params);
		durationPickerSheet.setOrientation(LinearLayout.VERTICAL);
		durationPickerSheet.setGravity(Gravity.BOTTOM);
		
			RelativeLayout durationPickerBar=new RelativeLayout(getContext());
			durationPickerBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			durationPickerBar.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickertop_bg));
				//done button
				TextView done=new TextView(getContext());
				done.setText(getResources().getString(R.string.comm_donebtn));
				done.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
				done.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));
				// Slides the sheet down by its measured height; fillAfter keeps it there once the
				// animation ends. The committed duration is then parsed from the value at the
				// header's chosen index, and the host buttons that showPanel turned off are turned
				// back on.
				done.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						//animate pickersheet
						TranslateAnimation trans=new TranslateAnimation(0, 0, 0, durationSheetHeight);
						trans.setDuration(200);					
						trans.setFillAfter(true);
						
						durationPickerSheet.startAnimation(trans);
						
						//set duration
						selectedDuration=Integer.parseInt(durationValues[durationPanelView.getChosenIndex()]);
						durationText=selectedDuration+" "+minuteLabel;
						//show main panel
						((EditviewActivity) context).setButtonsEnabled(true,1);
						showPanel(stateMain);
					}
				});

				RelativeLayout.LayoutParams doneParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				doneParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				durationPickerBar.addView(done,doneParams);
				
				//cancel button
				
				TextView cancel=new TextView(getContext());
				cancel.setText(getResources().getString(R.string.comm_cancelbtn));
				cancel.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
				cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));
				// Moves the picker and header back to the committed duration. The index is
				// duration times 0.2, truncated, so 30 minutes gives index 6 and 32 minutes gives
				// index 6 as well. durationPickerIndex is not changed here.
				cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						//animate pickersheet	
						TranslateAnimation trans=new TranslateAnimation(0, 0, 0, durationSheetHeight);	
						trans.setDuration(200);					
						trans.setFillAfter(true);							
						durationPickerSheet.startAnimation(trans);
						//reset duration
						int index=(int)(selectedDuration*0.2);
						durationPicker.setValue(index);
						durationPanelView.setChosen(durationText, index);
						//show main panel
						((EditviewActivity) context).setButtonsEnabled(true,1);
						showPanel(stateMain);
					}
				});
				RelativeLayout.LayoutParams cancelParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				cancelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
				durationPickerBar.addView(cancel,cancelParams);
		
		LinearLayout pickerSpace=new LinearLayout(getContext());
		params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);
		params.weight=1f;
		pickerSpace.setLayoutParams(params);
		pickerSpace.setGravity(Gravity.CENTER);
		pickerSpace.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickerbottom_bg));			
		
		durationPickerSheet.addView(durationPickerBar);
		View line=new View(getContext());
		line.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_picker_linecolor));
		line.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,1));
		durationPickerSheet.addView(line);
		durationPickerSheet.addView(pickerSpace);

		
		
		LinearLayout pickerLayout = new LinearLayout(getContext());
		pickerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		pickerLayout.setGravity(Gravity.CENTER);
		// The value picker takes 70% of the screen width and the unit picker beside it takes 30%.
		frmParams=new FrameLayout.LayoutParams((int) (screenWidth*0.7),LayoutParams.WRAP_CONTENT) ;
		durationPicker=new NumberPicker(getContext());
		durationPicker.setLayoutParams(frmParams);
		durationPicker.setMinValue(0);
		durationPicker.setWrapSelectorWheel(false);
		durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// Displayed values are set before the maximum, which is valid because the range is still
		// the single default value at this point.
		durationPicker.setDisplayedValues(durationValues); 
		
		if(deviceType == 2) {
			durationPicker.setScaleX(1.5f);
			durationPicker.setScaleY(1.5f);
		}
		
		if(deviceType == 1) {
			durationPicker.setScaleX(1.5f);
			durationPicker.setScaleY(1.5f);
		}
		
		
		// The range covers every entry in durationValues, and with wrapping off the wheel stops at
		// both ends.
		durationPicker.setMaxValue(durationValues.length-1);
		
		durationPicker.setValue(durationPickerIndex);
		
		durationPicker.setWrapSelectorWheel(false);
		
		durationPanelView.setChosen(durationText, durationPickerIndex);
		
		// Each scroll updates the header with the parsed minutes and the new index.
		// Integer.parseInt would throw if an entry in durationValues were not an integer string.
		durationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {         
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				durationPickerIndex = picker.getValue();
					durationPanelView.setChosen((Integer.parseInt(durationValues[newVal]))+" "+minuteLabel, newVal);
				
			}
		});
		
		// A single-entry, disabled picker that only shows the minute label next to the value
		// wheel.
		NumberPicker unitPicker = new NumberPicker(getContext());
		FrameLayout.LayoutParams unitPicketParam = new FrameLayout.LayoutParams((int)(screenWidth*0.3),LayoutParams.WRAP_CONTENT) ;
		unitPicker.setLayoutParams(unitPicketParam);
		unitPicker.setMaxValue(0);
		unitPicker.setMinValue(0);
		unitPicker.setDisplayedValues(new String[]{minuteLabel});
		
		if(deviceType == 2) {
			unitPicker.setScaleX(1.5f);
			unitPicker.setScaleY(1.5f);
		}
		
		if(deviceType == 1) {
			unitPicker.setScaleX(1.5f);
			unitPicker.setScaleY(1.5f);
		}
		
		unitPicker.setEnabled(false);
		unitPicker.setWrapSelectorWheel(false);
		unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		pickerLayout.addView(durationPicker);
		pickerLayout.addView(unitPicker);
		
	
		pickerSpace.addView(pickerLayout);
		
		durationPanel.addView(durationPickerSheet);
		
		//add activity intensity view
		intensityPanel=new LinearLayout(getContext());
		frmParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		intensityPanel.setLayoutParams(frmParams);
		intensityPanel.setOrientation(LinearLayout.VERTICAL);
		intensityPanel.setGravity(Gravity.CENTER);
		
		//panel content
		//1.panel header
		LinearLayout intensityTitle=new LinearLayout(getContext());
		params=new LinearLayout.LayoutParams(contentWidth,LayoutParams.WRAP_CONTENT);
		params.setMargins(0, horizontalPadding, 0, horizontalPadding);
		intensityTitle.setLayoutParams(params);
			// Like the duration header, this box holds the pending choice: the intensity listener
			// writes to it, and Done reads both its index and its text.
			intensityPanelView=new LabelBox(getContext(),intensityLabel,intensityText, false);		
			intensityTitle.addView(intensityPanelView);
	
		intensityPanel.addView(intensityTitle);
		
		
		//2.panel content(picker)
		//top bar
		intensityPickerSheet=new LinearLayout(getContext());
		params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);
 		params.weight=1f;
		intensityPickerSheet.setLayoutParams(params);
		intensityPickerSheet.setOrientation(LinearLayout.VERTICAL);
		intensityPickerSheet.setGravity(Gravity.BOTTOM);
		
			RelativeLayout intensityPickerBar=new RelativeLayout(getContext());
			intensityPickerBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			intensityPickerBar.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickertop_bg));
				//done button
				TextView doneIntensity=new TextView(getContext());
				doneIntensity.setText(getResources().getString(R.string.comm_donebtn));
				doneIntensity.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
				doneIntensity.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));
				// Commits the intensity index and the header text, with the same slide-down and
				// button re-enable steps as the duration Done button.
				doneIntensity.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						//animate pickersheet
						TranslateAnimation trans=new TranslateAnimation(0, 0, 0, intensitySheetHeight);
						trans.setDuration(200);					
						trans.setFillAfter(true);
						
						intensityPickerSheet.startAnimation(trans);
						
						//set intensity
						selectedIntensity=intensityPanelView.getChosenIndex();
						intensityText=intensityPanelView.getPickerText();
						//show main panel
						((EditviewActivity) context).setButtonsEnabled(true,1);
						showPanel(stateMain);
					}
				});

				RelativeLayout.LayoutParams doneIntensityParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				doneIntensityParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				intensityPickerBar.addView(doneIntensity,doneIntensityParams);
				
				//cancel button
				TextView cancelIntensity=new TextView(getContext());
				cancelIntensity.setText(getResources().getString(R.string.comm_cancelbtn));
				cancelIntensity.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
				cancelIntensity.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));
				// Puts the header and picker back to the committed selectedIntensity, so pending
				// picker moves are thrown away.
				cancelIntensity.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						//animate pickersheet	
						TranslateAnimation trans=new TranslateAnimation(0, 0, 0, intensitySheetHeight);	
						trans.setDuration(200);					
						trans.setFillAfter(true);	
							
						intensityPickerSheet.startAnimation(trans);
						//reset intensity
						intensityPanelView.setChosen(intensityLabels[selectedIntensity], selectedIntensity);
						intensityPicker.setValue(selectedIntensity);
						//show main panel
						((EditviewActivity) context).setButtonsEnabled(true,1);
						showPanel(stateMain);
					}
				});
				RelativeLayout.LayoutParams cancelIntensityParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				cancelIntensityParams.addRule(RelativeLayout.ALIGN_PARENT_START);
				intensityPickerBar.addView(cancelIntensity,cancelIntensityParams);
		
		LinearLayout intensityPickerSpace=new LinearLayout(getContext());
		params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0);
		params.weight=1f;
		intensityPickerSpace.setLayoutParams(params);
		intensityPickerSpace.setGravity(Gravity.CENTER);
		intensityPickerSpace.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickerbottom_bg));			
		
		intensityPickerSheet.addView(intensityPickerBar);
		View intensityLine=new View(getContext());
		intensityLine.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_picker_linecolor));
		intensityLine.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,1));
		intensityPickerSheet.addView(intensityLine);
		intensityPickerSheet.addView(intensityPickerSpace);
		
		intensityPicker=new NumberPicker(getContext());
		
		LinearLayout.LayoutParams spacerParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The range 0..3 matches the four intensityLabels, so newVal in the listener is always a
		// valid index.
		intensityPicker.setMaxValue(3);
		intensityPicker.setMinValue(0);
		intensityPicker.setDisplayedValues(intensityLabels); 
		intensityPicker.setWrapSelectorWheel(false);
		intensityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		if(deviceType == 2) {
			intensityPicker.setScaleX(1.5f);
			intensityPicker.setScaleY(1.5f);
		}
		
		if(deviceType == 1) {
			intensityPicker.setScaleX(1.5f);
			intensityPicker.setScaleY(1.5f);
		}
		
		intensityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {         
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				intensityPanelView.setChosen(intensityLabels[newVal], newVal);
			}
		});
		
		intensityPickerSpace.addView(intensityPicker,spacerParam);
		intensityPanel.addView(intensityPickerSheet);
		
		
	}

	/**
	 * An empty name means no activity is chosen; the comparison ignores case, so only the empty
	 * string counts as empty.
	 */
	public boolean hasSelectedActivity()
	{
		return !selectedActivity.equalsIgnoreCase("") ;
	}
	
	/**
	 * Loads a saved entry into both the committed fields and the pickers. It is skipped when the
	 * name is empty or after setActivity has cleared the activity. The intensity must be 0..3,
	 * because it indexes intensityLabels directly.
	 */
	public void restoreSelection(String name,int intensity,int duration)
	{
		int offset;
		if(name.length() >0 && !activityCleared) {
			selectedActivity = name;
			activityText = name;
			
			//duration
			durationText=duration+" "+minuteLabel;
			selectedDuration=duration;
			// The picker index is the duration times 0.2, truncated; for example, 45 gives index
			// 9.
			offset=durationPickerIndex=(int)(duration*0.2);
			durationPicker.setValue(offset);
			durationPanelView.setChosen(durationText, durationPickerIndex);
			// editText may be null, depending on how LabelBox was built, so it is updated only
			// when it is present.
			if(durationPanelView.editText!=null) durationPanelView.editText.setText(selectedDuration+"");
			
			//intensity
			intensityText=intensityLabels[intensity];
			intensityPicker.setValue(intensity);
			
			
			selectedIntensity=intensity;
			intensityPanelView.setChosen(intensityLabels[selectedIntensity], intensity);
			
			showPanel(stateMain);
		
		}
	}
	
	/**
	 * Rebuilds contentLayout for the requested panel. For the picker panels it slides the sheet up
	 * from its height and turns off the host's buttons until Done or Cancel turns them back on.
	 * The main state returns early, so the buttons are left as they are. Any other value leaves
	 * contentLayout empty.
	 */
	protected void showPanel(int state)
	{
		contentLayout.removeAllViews();
		currentPanel=state;
		LinearLayout animatedLayout;
		TranslateAnimation trans=null;
		if(state==stateDuration)
		{
			contentLayout.addView(durationPanel);
			// On a panel's first opening the height is still 0, so this slide goes from 0 to 0 and
			// does nothing. onDraw then measures the sheet and runs the real slide.
			trans=new TranslateAnimation(0, 0, durationSheetHeight, 0);
			trans.setDuration(200);					
			trans.setFillAfter(true);
			animatedLayout=durationPickerSheet;
		}
		else if(state==stateIntensity)
		{
			contentLayout.addView(intensityPanel);
			trans=new TranslateAnimation(0, 0, intensitySheetHeight, 0);
			trans.setDuration(200);					
			trans.setFillAfter(true);
			animatedLayout=intensityPickerSheet;
		}
		else if (state==stateMain)
		{
			// Re-applies text, color, size and typeface to the row values each time the main panel
			// is shown.
			activityButton.setText(activityText);
			durationRowView.pickerText.setText(durationText);
			durationRowView.pickerText.setTextColor(getResources().getColor(R.color.editivew_add_textcolor));
			durationRowView.pickerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getInteger(R.integer.edit_addbutton_fontsize));
			durationRowView.pickerText.setTypeface(romanTypeface);
			
			intensityRowView.pickerText.setText(intensityText);
			intensityRowView.pickerText.setTextColor(getResources().getColor(R.color.editivew_add_textcolor));
			intensityRowView.pickerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getInteger(R.integer.edit_addbutton_fontsize));
			intensityRowView.pickerText.setTypeface(romanTypeface);
			
			contentLayout.addView(activityRow);
			contentLayout.addView(durationRow);
			contentLayout.addView(intensityRow);
			return;
		}
		else
			return;
		
		animatedLayout.startAnimation(trans);
		((EditviewActivity) context).setButtonsEnabled(false,1);
	}
	
	/**
	 * An empty name clears the values and sets activityCleared, which blocks later
	 * restoreSelection calls. Any other name only replaces the button text, and duration and
	 * intensity stay as they were.
	 */
	public void setActivity(String activityName)
	{
		selectedActivity = activityName;
		
		if(activityName.equalsIgnoreCase("") ) {
			resetSelection();
			activityCleared = true;
		} else activityText = selectedActivity;
		
		showPanel(stateMain);
	}

	public String getSelectedAct()
	{
		return selectedActivity;
	}
	
	public int getSelectedActIntensity()
	{
		return selectedIntensity;
	}
	
	public int getSelectedDuration()
	{
		return selectedDuration;
	}
	
	/**
	 * When a picker panel is showing and its height is still 0, reads the sheet's laid-out height
	 * and starts the slide-up from that offset. The height is stored, so later openings animate in
	 * showPanel instead of here.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		TranslateAnimation trans;
		 if(currentPanel==stateDuration && durationSheetHeight==0)
		{
			//init duration
			durationSheetHeight=durationPickerSheet.getHeight();
			trans=new TranslateAnimation(0, 0, durationSheetHeight, 0);
			trans.setDuration(200);					
			trans.setFillAfter(true);
			
			durationPickerSheet.startAnimation(trans);
		}
		else if(currentPanel==stateIntensity && intensitySheetHeight==0)
		{
			//init intensity
			intensitySheetHeight=intensityPickerSheet.getHeight();
			trans=new TranslateAnimation(0, 0, intensitySheetHeight, 0);
			trans.setDuration(200);					
			trans.setFillAfter(true);
			
			intensityPickerSheet.startAnimation(trans);
		}
	 
		super.onDraw(canvas);
	}

	

	/**
	 * Ignored while no activity is selected. Otherwise it updates the committed duration, the
	 * picker index (duration times 0.2, so 20 gives 4), the header and the optional editText, then
	 * shows the main panel.
	 */
	public void setSelectedDuration(int duration) {
		if(hasSelectedActivity())
		{
		//duration
		selectedDuration=duration;
		durationText=selectedDuration+" "+minuteLabel;
		durationPickerIndex=(int)(selectedDuration*0.2);
		durationPicker.setValue(durationPickerIndex);
		durationPanelView.setChosen(durationText, durationPickerIndex);
		if(durationPanelView.editText!=null) durationPanelView.editText.setText(selectedDuration+"");
		showPanel(stateMain);}
	}
	
}
