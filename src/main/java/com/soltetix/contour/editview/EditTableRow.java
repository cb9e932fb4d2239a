/*
 * Builds one swipeable row of an EditTable. The left side shows a name and an optional details
 * line, the right side shows a value and a hidden icon, and a delete button and a bottom divider
 * follow. The constructor's mode picks the layout: modes 1 and 2 hide the details line, and mode 2
 * draws the value inside a boxed background. A touch listener compares press and release
 * positions. A long left drag slides the content and delete button left, a long right drag slides
 * them back, and a tap near the right edge while slid deletes the row. Deletion, by button or tap,
 * detaches the row and reports its position to the registered EditRowDeleteListener.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppLogger;

import com.soltetix.contour.R;

//EditTable: Row object

public class EditTableRow extends LinearLayout {
	//Views
	TextView nameView;
	/**
	 * Holds the right-hand value text; setNameAndValue, setNameDetailsValue and setValueStr all
	 * write to it.
	 */
	TextView valueView;
	TextView deleteButton;
	/**
	 * Shown only in modes other than 1 and 2.
	 */
	TextView detailsView;
	ImageView iconView;
	/**
	 * The name and value columns that slide together with deleteButton during a swipe.
	 */
	LinearLayout contentRow;
	/**
	 * A horizontal strip holding contentRow followed by deleteButton.
	 */
	LinearLayout swipeLayer;
	Context context;
	
	//Mode: 1 - medications, 2 - carbs (other carb), 4 - searched carbs
	private int mode = 0;
	
	//Swiping-related
	private int position = -1;
	/**
	 * These X coordinates are taken from the press and release events to measure the drag.
	 */
	private float downX, upX;
	/**
	 * The delete button's width in pixels, which is also how far the swipe animation shifts the
	 * content.
	 */
	int deleteWidth = 0;
	/**
	 * True while the row is slid left with the delete button shown; it makes repeated swipes in
	 * the same direction do nothing.
	 */
	boolean swiped;
	
	public EditTableRow(Context context,int mode,int position) {
		super(context);
		
		this.context = context;

		UiMetrics m = UiMetrics.getInstance(context);
		
		Typeface typeface = m.getLightTypeface();
		
		//layout init
		this.position = position;
		contentRow = new LinearLayout(context);
		contentRow.setOrientation(LinearLayout.HORIZONTAL);
		swipeLayer = new LinearLayout(context);
		swipeLayer.setOrientation(LinearLayout.HORIZONTAL);

		this.mode = mode;
		
		//Left column container
		LinearLayout leftContainer = new LinearLayout(context);

		//Right column container
		LinearLayout rightContainer = new LinearLayout(context);
		
		//Proportions of the screen width
		int leftWidth = (int)((m.getScreenWidth() * 0.93) * 0.65);
		// The columns take 65% and 35% of 93% of the screen width, each truncated. For example, a
		// 1080 px screen gives 1004.4 px, so the left column gets 652 px and the right column gets
		// 351 px.
		int rightWidth = (int)((m.getScreenWidth() * 0.93) * 0.35);
		leftContainer.setLayoutParams(new LayoutParams(
				leftWidth, m.dp(getResources().getInteger(R.integer.edit_table_row_height))));
		rightContainer.setLayoutParams(new LayoutParams(
				rightWidth, m.dp(getResources().getInteger(R.integer.edit_table_row_height))));
		
		//Description column
		LinearLayout descriptionColumn = new LinearLayout(context);
		descriptionColumn.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		
		//Name textview (e.g: pork lettuce wrap)
		nameView = new TextView(context);
		nameView.setTypeface(typeface);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_labelbox_fontsize));
		nameView.setTextColor(getResources().getColor(R.color.editview_tablerow_name_textcolor));
		
		//Details textview (e.g: 1cal/gram of sugar)
		detailsView = new TextView(context);
		detailsView.setTypeface(typeface);
		detailsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_labelbox_fontsize));
		detailsView.setTextColor(getResources().getColor(R.color.editview_tablerow_details_textcolor));
		// Rows in modes 1 and 2 only need a name and a value, so the details line takes no space
		// there.
		if(mode == 1 || mode == 2 )
			detailsView.setVisibility(View.GONE);
        iconView = new ImageView(context);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.bolus_cal_icon));
        // The icon starts hidden and nothing in this class shows it.
        iconView.setVisibility(View.GONE);
        LayoutParams iconViewparam = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconViewparam.gravity = Gravity.CENTER;
        int padding  = m.dp(10);
        // padding is 10 dp, so the icon gets a 20 dp left margin and 10 dp on the other sides.
        iconViewparam.setMargins(padding*2,padding,padding,padding);
		descriptionColumn.addView(nameView);
		descriptionColumn.addView(detailsView);
		leftContainer.addView(descriptionColumn,params3);
		//Value textview (e.g: 25g)
		valueView = new TextView(context);
		valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_labelbox_fontsize));
		valueView.setTextColor(getResources().getColor(R.color.editview_tablerow_amount_textcolor));
		valueView.setTypeface(typeface);
		

        rightContainer.addView(iconView,iconViewparam);
		LayoutParams param2;
		int dp = m.dp(5);
		if (mode == 2) /* other carb row mode*/
		{
			//Special handling for other carb view
			valueView.setBackground(getResources().getDrawable(R.drawable.editview_graywhitebg));
			valueView.setPadding(dp, dp, dp, dp);
			
			// The boxed value is 80% of the row height. For example, a 50 px row gives a 40 px
			// box, centred vertically.
			int boxHeight = (int)((double)m.dp(getResources().getInteger(R.integer.edit_table_row_height)) * 0.8);
			
			param2 = new LayoutParams(LayoutParams.MATCH_PARENT, 
					boxHeight);
			param2.gravity = Gravity.CENTER;
		}else {
			// Without the box, the value fills the column and keeps only a 5 dp right inset from
			// the edge.
			valueView.setPadding(0,0,dp,0);
			param2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		rightContainer.addView(valueView, param2);

		
		//Add columns to the content row
		contentRow.addView(leftContainer);
		contentRow.addView(rightContainer);
		
		//Add container and delete button to swipe layer
		swipeLayer.addView(contentRow);

		//Configure delete button
		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.comm_deletebtn));
		deleteButton.setBackgroundColor(getResources().getColor(R.color.editview_tablerow_deletebtn_bg));
		deleteButton.setTextColor(getResources().getColor(R.color.editview_tablerow_deletebtn_textcolor));
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_labelbox_fontsize));
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setTypeface(typeface);
		// The button is 100 dp wide with a 10 dp start margin, placed after contentRow in the
		// swipe strip.
		deleteWidth = m.dp(100);
		LayoutParams param4 = new LayoutParams(
				deleteWidth, m.dp(getResources().getInteger(R.integer.edit_table_row_height)));
		param4.setMarginStart(m.dp(10));
		swipeLayer.addView(deleteButton,param4);
		
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes without any swipe check, so the button works whenever it receives a
				// click.
				removeSelf();
			}
		});
		
		//Bottom line
		View bottomLine = new View(context);
		bottomLine.setBackgroundColor(getResources().getColor(R.color.editview_table_linecolor));
		LayoutParams param5 = new LayoutParams(
				LayoutParams.MATCH_PARENT, m.dp(1));
		bottomLine.setLayoutParams(param5);
		
		//Layout init
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(swipeLayer);
		this.addView(bottomLine);
		
		//Swipe left reveals the delete button, swipe right hides it
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				// Returning true on press is what makes the listener receive the matching release.
				case MotionEvent.ACTION_DOWN: {
					downX = event.getX();
					return true;
				}
				case MotionEvent.ACTION_UP: {
					upX = event.getX();
					
					float dragDist = Math.abs(upX - downX);
					// Drags of 150 px or less in raw event units count as taps, not swipes.
					if (dragDist > 150) {
						
						//Check for swipe right
						if (upX > downX) {
							// A right swipe only acts when the row is already slid open.
							if (!swiped) {
								return true;
							}
							
							swiped = false;
							
						} else /* swipe left */
						{
							// A left swipe only acts when the row is closed.
							if (swiped) {
								return true;
							}
							swiped = true;
						}
						
						//Start swipe animation
						TranslateAnimation anim = new TranslateAnimation(swiped ? 0 : -deleteWidth, 
								swiped ? -deleteWidth : 0, 
								0, 
								0);
						anim.setDuration(200);
						anim.setFillAfter(true);
						contentRow.startAnimation(anim);
						deleteButton.startAnimation(anim);
					
						return false;
						
					} else if (swiped)
					{
						// While slid, a tap counts as a delete when it lands within the last 360
						// px of the row's width. For example, on a 1080 px row, taps with x above
						// 720 delete the row.
						int rightEdge = v.getWidth() - 360;
						if (rightEdge < event.getX()) {
							removeSelf(); //delete button touched, remove self
						}
					}else {
						//Click
						AppLogger.debug("TABLE","CLICKED");
					}
				}
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Notifies only when the row was attached, so a repeat call after removal does nothing. The
	 * listener gets the position given to the constructor.
	 */
	protected void removeSelf()
	{
		//Remove self from parent
		if (this.getParent() != null) {
			ViewGroup parent = (ViewGroup)this.getParent();
			parent.removeView(this);
			
			if (deletedListener != null)
			{
				deletedListener.onDeleted(position);
			}
		}
	}
	public void setNameAndValue(String nameStr,String value)
	{
		//Sets the row's name and value
		nameView.setText(nameStr);
		valueView.setText(value);
	}
	public void setNameDetailsValue(String nameStr, String detailsStr,String value)
	{
		//Sets the row's name, unit per serving value, and total Carb
		nameView.setText(nameStr);
		detailsView.setText(detailsStr);
		valueView.setText(value);
	}
	/**
	 * Clearing the touch listener turns off swiping and tap-to-delete for this row; value clicks
	 * then go to the given listener.
	 */
	public void setCustomListener(OnClickListener l)
	{
		//Removes swipe and inserts custom click listener for value
		setOnTouchListener(null);
		valueView.setOnClickListener(l);
	}
	public void setDetailsStr(String details)
	{
		//Self explanatory
		detailsView.setText(details);
	}
	public static interface EditRowDeleteListener
	{
		abstract void onDeleted(int position);
	}
	
	EditRowDeleteListener deletedListener;
	public void setOnDeletedListener(EditRowDeleteListener listener)
	{
		deletedListener = listener;
	}
	public void setValueStr(String value)
	{
		valueView.setText(value);
	}
}
