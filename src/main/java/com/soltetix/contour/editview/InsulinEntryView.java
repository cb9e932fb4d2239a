/*
 * Shows and edits an event's medication entries as a table under an add button. Records live in
 * insulinList and are never removed: deleting or reloading marks them pending-sync instead. That
 * keeps a row's index equal to its record's position, and getInsulinNum counts only records that
 * are not pending. The add button sends the live, unflagged records to an add activity, and
 * loadEntries rebuilds the table from a delimited string. The delete listener calls removeInsulin,
 * which hides the table and asks the EditviewActivity to refresh its done state once no live
 * record is left.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.InsulinType;
import app.model.UnitValueRecord;
import app.util.AppUtils;

import java.util.ArrayList;

public class InsulinEntryView extends BaseEditView implements ActivityCallbacks {

    private Context context;

	LinearLayout rootLayout;
	LinearLayout listLayout;
    /**
     * Holds every record ever added, pending-sync ones included; getInsulinList hands out this
     * same list.
     */
    ArrayList<UnitValueRecord> insulinList;
	TextView addButton;
	ScrollView scrollView;
	EditTable insulinListView;
	/**
	 * addInsulin sets these to the most recently added flagged record and its row; they stay -1
	 * and null until then.
	 */
	int selectedIndex = -1;
	EditTableRow selectedRow = null;

    private int eventIndex = -1;
    
    int medsCount = 0;
    String[] medicationNames = AppUtils.getUnitLabels();
   
	public InsulinEntryView(Context context) {
		super(context);
		this.context = context;
        insulinList = new ArrayList<>();

		rootLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);		
		rootLayout.setLayoutParams(params1);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER);
		
		// Add button
		LinearLayout titleLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(contentWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT);		
		titleLayout.setLayoutParams(params2);
		titleLayout.setGravity(Gravity.CENTER);
		titleLayout.setPadding(0, horizontalPadding, 0, horizontalPadding);
		
		addButton = new TextView(context);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.addactivity_btn_height));		
		addButton.setLayoutParams(params3);
		addButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		addButton.setText(getResources().getString(R.string.comm_addeditmedicationtxt));
        addButton.setContentDescription(context.getString(R.string.COMM_editMedvoice));
		addButton.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
		addButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
		addButton.setTypeface(fontRoman);
		addButton.setSingleLine();
		addButton.setBackground(getResources().getDrawable(R.drawable.editview_whitebg));
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        AnalyticsProxy.sendEventWithProperties(getContext(),"EditEntry","Medication","AddMedication");
		        //Launch edit add activity with parameters.
				Intent addOrEditActivity = new Intent(getContext(), AddnewActivity.class);
				// Uses request code 1. The view's context must be an EditviewActivity or the cast
				// below fails.
				addOrEditActivity.putExtra("NewCompType", 7);
				addOrEditActivity.putStringArrayListExtra("MedItems", getManuallyEnteredInsulinList());
				((EditviewActivity) getContext()).startActivityForResult(addOrEditActivity,1);
			}
		});
		titleLayout.addView(addButton);
		
		// Add insulin layout to rootview
		rootLayout.addView(titleLayout);
		insulinListView = new EditTable(this.getContext(), 1);
		insulinListView.setOnDeletedListener(new EditTable.EditTableDeleteListener() {
			public void onDeleted(int index) {
				// The table reports the index passed to addRow, which is the record's position in
				// insulinList.
				removeInsulin(index);
			}
		});
		// Add scrollview to rootview
        scrollView = new ScrollView(context);
		LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(contentWidth, 0);
        params7.weight = 1;
        scrollView.setLayoutParams(params7);
        // The scroll view takes the height left under the title (height 0, weight 1) and stretches
        // its content to fill it.
        scrollView.setFillViewport(true);
		
        listLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);		
		listLayout.setLayoutParams(params8);
		
		listLayout.addView(insulinListView);
		scrollView.addView(listLayout);
		
		rootLayout.addView(scrollView);
        insulinListView.setVisibility(GONE);

		addView(rootLayout);
	}
	
	protected ArrayList<String> getManuallyEnteredInsulinList() {
        ArrayList<String> manuallyEnteredInsulinList = new ArrayList<>();
        for (UnitValueRecord unitValueRecord : insulinList) {
            // Pending records count as deleted and flagged ones are left out, so each string
            // stands for a live, unflagged record.
            if (!unitValueRecord.isPendingSync() && !unitValueRecord.isFlagged()) {
                manuallyEnteredInsulinList.add(unitValueRecord.toString());
            }
        }
        return manuallyEnteredInsulinList;
    }

	private void clearEntries() {
        for (int i = 0; i < insulinList.size(); i++) {
            UnitValueRecord insulinRecord = insulinList.get(i);
            // Old records stay in the list as pending, so any record added later gets an index
            // after them.
            insulinRecord.markPendingSync();
        }

		insulinListView.clearRows();
	}
	
	public void addInsulin(UnitValueRecord insulin) {
		insulinList.add(insulin);
		// Only a record that is not pending gets a row, and its index is its list position, size
		// minus one.
		if (getInsulinNum() > 0) {
			insulinListView.setVisibility(VISIBLE);
            if (!insulin.isPendingSync()) {
                EditTableRow insulinRow = insulinListView.addRow(insulin.getName(), insulin.formatValueWithUnit(), insulinList.size() - 1, insulin.isFlagged());
                if (insulin.isFlagged()) {
                    selectedIndex = insulinList.size() - 1;
                    selectedRow = insulinRow;
                }
            }
		}
	}

	public void loadEntries(String medEntries) {
		clearEntries();
		// Fields come in triples of name, amount and unit index. A string with no separator, such
		// as an empty one, splits into one element and adds nothing.
		String[] entries = medEntries.split("<<i>>"); //entry format: <medName>, <amount>, <unit index>

		DataManager manager = DataManager.getInstance();
		ArrayList<InsulinType> dbMeds =  manager.getInsulinTypes();
		
		if (entries.length > 1) {
            UnitValueRecord insulinEntry;
			// Expects a whole number of triples. For example, "A<<i>>4.5<<i>>0" adds one record of
			// 4.5 with the first unit label. A non-numeric amount or index throws.
			for (int i = 0; i < entries.length; i += 3) {
				// The stored name is the canonical one from the data manager's insulin types,
				// found or added for the given text.
				String name = dbMeds.get(manager.findOrAddInsulinType(entries[i], 0)).getName();
				float value = Float.parseFloat(entries[i+1]);
				// Check to avoid bad meds entries (e.g. 0 amount)
				if (value > 0) {
					insulinEntry = new UnitValueRecord();
					insulinEntry.setAll(name, value, medicationNames[Integer.parseInt(entries[i + 2])], false, 0.0f);

					insulinList.add(insulinEntry);
					insulinListView.addRow(insulinEntry.getName(), insulinEntry.formatValueWithUnit(), insulinList.size() - 1, insulinEntry.isFlagged());
				}
			}		
		}
		
		if (getInsulinNum() > 0) {
			insulinListView.setVisibility(VISIBLE);
		} else {
            insulinListView.setVisibility(GONE);
		}
	}
	
	public void removeInsulin(int index) {
        UnitValueRecord insulinRecord = insulinList.get(index);
        insulinRecord.markPendingSync();

		// The record stays in the list. Once no pending-free record remains, the table is hidden.
		if (getInsulinNum() == 0) {
            insulinListView.setVisibility(GONE);
			((EditviewActivity) context).updateDoneVisibility();
		}
	}

	public ArrayList<UnitValueRecord> getInsulinList() {
		return insulinList;
	}
	public int getInsulinNum() {
		int num = 0;
		for (UnitValueRecord unitValueRecord : insulinList) {
			if (!unitValueRecord.isPendingSync()) {
				num++;
			}
		}
		
		return num;
	}


	/**
	 * Returns only the value last stored by setMedsCountFromMiddleware, or 0 by default.
	 */
	public int getMedsCountFromMiddleware() {
		return medsCount;
	}

	public boolean hasInsulin() {
		return getInsulinNum() != 0;
	}
	
	@Override
	public void onReset() {
	}

	public void setEventIndex(int eventIndex) {
		this.eventIndex = eventIndex;
	}

	public void setMedsCountFromMiddleware(int meds) {
		medsCount = meds;
	}


}
