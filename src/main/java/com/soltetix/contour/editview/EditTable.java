/*
 * Builds a vertical table view for the edit screen. It has a heading row with left and right
 * labels, a top divider, and a container of EditTableRow children. For type 0 only, it also adds a
 * leading other-carbs row and a total footer. Callers add rows with addRow or addFoodRow, empty
 * the container with clearRows, update the footer with setTotal and update the other-carbs value
 * with setOtherValue. Each row's delete event is forwarded through the table's own
 * EditTableDeleteListener, so one listener on the table hears deletions from every row it added.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.CarbRecord;
import app.util.AppUtils;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

public class EditTable extends LinearLayout {
	/**
	 * Kept so addRow and addFoodRow can build rows after construction.
	 */
	Context context;
	/**
	 * Holds every data row; for a type 0 table its first child is otherRow until clearRows empties
	 * it.
	 */
	LinearLayout rowContainer;
	/**
	 * Heading texts are filled by setType and stay null for any type other than 0 or 1.
	 */
	String leftText;
	String rightText;
	/**
	 * Created only for type 0; setTotal dereferences it, so call setTotal only on a carb table.
	 */
	TextView totalView;
	/**
	 * Created only for type 0; setOtherValue dereferences it, so that method is only usable on a
	 * carb table.
	 */
	EditTableRow otherRow;
	private int type;
	
	public EditTable(Context context,int type) {
		super(context);
		
		// Must run before the labels below are built, because they read leftText and rightText at
		// creation time.
		setType(type);
		this.context = context;
		
		UiMetrics m = UiMetrics.getInstance(context);
		
		Typeface typeface = m.getLightTypeface();
		
		int spacingInPx = m.dp(5);
		
		//Labels on top of box
		//Left
		TextView leftLabel = new TextView(context);
		leftLabel.setTypeface(typeface);
		leftLabel.setText(this.leftText);
		leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
		leftLabel.setTextColor(getResources().getColor(R.color.editview_label_textcolor));
		RelativeLayout.LayoutParams leftParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		leftParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		//Right
		TextView rightLabel = new TextView(context);
		rightLabel.setTypeface(typeface);
		rightLabel.setText(this.rightText);
		rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
		rightLabel.setTextColor(getResources().getColor(R.color.editview_label_textcolor));
		RelativeLayout.LayoutParams rightParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rightParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout labelRow = new RelativeLayout(context);
		labelRow.addView(leftLabel,leftParam);
		labelRow.addView(rightLabel,rightParam);
		
		//Top line
		View topLine = new View(this.getContext());
		topLine.setBackgroundColor(getResources().getColor(R.color.editview_table_linecolor));
		// The divider is 1 dp tall, and its top margin of spacingInPx (5 dp) separates it from the
		// heading labels.
		LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, m.dp(1));
		params1.setMargins(0, spacingInPx, 0, 0);
		topLine.setLayoutParams(params1);
		
		//Setup our layout
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(labelRow);
		this.addView(topLine);
		
		//Bottom line
		View bottomLine = new View(context);
		bottomLine.setBackgroundColor(getResources().getColor(R.color.editview_table_linecolor));
		bottomLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, m.dp(1)));
		
		//Add row container
		rowContainer = new LinearLayout(context);
		rowContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		this.addView(rowContainer);
		
		// Only the carb table gets the other-carbs row and the total footer.
		if (type == 0)
		{
			//For the carb table, add the 'other carbs' row first.
			otherRow = new EditTableRow(context,2,-1); //other carbs box
			otherRow.setNameAndValue(getResources().getString(R.string.comm_othercarbbtn),"");
			rowContainer.addView(otherRow);
			
			//Pretend footer
			TextView totalLabel = new TextView(context);
			totalLabel.setText(getResources().getString(R.string.comm_totalcarbbtn));
			totalLabel.setTypeface(typeface);
			totalLabel.setTextColor(getResources().getColor(R.color.editview_table_total_textcolor));
			totalLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_labelbox_fontsize));
			totalLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			totalView = new TextView(context);
			totalView.setTypeface(typeface);
			totalView.setTextColor(getResources().getColor(R.color.editview_table_total_textcolor));
			totalView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_labelbox_fontsize));
			totalView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			
			// Zero widths with weights 8 and 2 split the footer 80/20. For example, a 1000 px
			// footer gives 800 px to the label and 200 px to the total.
			LayoutParams totalLabelParam = new LayoutParams(
			0,m.dp(getResources().getInteger(R.integer.edit_table_row_height)));		
			totalLabelParam.weight = 8;
			
			LayoutParams totalViewParam = new LayoutParams(
			0,m.dp(getResources().getInteger(R.integer.edit_table_row_height)));
			totalViewParam.weight = 2;
			totalViewParam.gravity = Gravity.CENTER;
			
			LinearLayout footerRow = new LinearLayout(context);
			footerRow.addView(totalLabel,totalLabelParam);
			footerRow.addView(totalView,totalViewParam);
			// The footer is added to the table itself, after rowContainer, so rows added later
			// still appear above it and clearRows never removes it.
			this.addView(footerRow);
		}
	}
	/**
	 * Picks the heading strings for the table type: 0 is carbs and 1 is medications.
	 */
	private void setType(int type)
	{
		if (type == 0) { /* carbs */
			leftText = getResources().getString(R.string.editviewusefoodamountbannr);
			rightText = getResources().getString(R.string.comm_carbsbtn);
		}else if (type == 1) { /* medications*/
			leftText = getResources().getString(R.string.comm_typebtn);
			rightText = getResources().getString(R.string.comm_amountbtn);
		}
		
		this.type = type;
	}
	
	/**
	 * Builds a mode 1 row and appends it to the container. The kind argument becomes the row's
	 * position, so it is the value that onDeleted reports. The name must be non-null because
	 * equals is called on it.
	 */
	public EditTableRow addRow(String name,String value,int kind,boolean hasIcon)
	{
		//Create a new table row with the specified data
		EditTableRow row = new EditTableRow(context,1,kind);
		// Two fixed English names are swapped for localized strings; any other name is shown as
		// given.
		if (name.equals("Fast-acting Insulin")) {
				name = context.getResources().getString(R.string.comm_editviewfastactingtxt);
		} else if (name.equals("Long-acting Insulin")) {
			name = context.getResources().getString(R.string.comm_editviewlongactingtxt);
		}
		row.setNameAndValue(name, value);

		//Register row delete notifications
		row.setOnDeletedListener(new EditTableRow.EditRowDeleteListener() {
			@Override
			public void onDeleted(int position) {
				//Redirect delete event callback
				if (deletedListener != null)
				{
					deletedListener.onDeleted(position);
				}
			}
		});
		
		// New rows go after existing children, so on a carb table they appear below the
		// other-carbs row.
		rowContainer.addView(row);
		
		return row;
	}
	/**
	 * Mode 4 keeps the details line visible for the per-serving text. Unlike addRow, this method
	 * does not return the row it creates.
	 */
	public void addFoodRow(CarbRecord r, int kind)
	{
		EditTableRow row = new EditTableRow(context, 4, kind);
		row.setNameDetailsValue(r.getLabel(), r.formatCarbs(context.getResources().getString(R.string.comm_serving)), r.formatTotalCarbs(1));
		//Register row delete notifications
		row.setOnDeletedListener(new EditTableRow.EditRowDeleteListener() {
			@Override
			public void onDeleted(int position) {
				//Redirect delete event callback
				if (deletedListener != null)
				{
					deletedListener.onDeleted(position);
				}
			}
		});
		
		rowContainer.addView(row);
	}
	public void setOtherValue(String carbObjects)
	{
		//Sets the other value on first row
		otherRow.setValueStr(carbObjects);
	}
	/**
	 * Removes every child of the container, including otherRow on a carb table; nothing here adds
	 * otherRow back.
	 */
	public void clearRows()
	{
		//Removes all rows from container
		if (rowContainer != null) {
			rowContainer.removeAllViews();
		}	
	}
	public int getType()
	{
		return this.type;
	}
	public static interface EditTableDeleteListener
	{
		abstract void onDeleted(int position);
	}
	/**
	 * Receives positions forwarded from each row's own delete listener; it may be null, which
	 * drops the events.
	 */
	EditTableDeleteListener deletedListener;
	public void setOnDeletedListener(EditTableDeleteListener listener)
	{
		deletedListener = listener;
	}
	/**
	 * Joins the formatted number and the unit setting with a space. For example, a formatted
	 * "12.5" and a setting of "g" display "12.5 g".
	 */
	public void setTotal(float newTotal)
	{
		String fStr = AppUtils.formatFloatTrimmed(newTotal, 2);
		String unitString = DataManager.getInstance().getSettingAsString("carbUnitString");
		String total = String.format("%s %s",fStr,unitString);
		totalView.setText(total);
	}

}
