/*
 * Builds the meal part of an edit screen: a button that starts a food-adding activity, a scrolling
 * table of chosen foods, a manual carbs button that swaps in a sliding number-picker sheet, and a
 * meal marker button. A food string goes through parseFoods into foodItems, foodNames and
 * DataManager's pending list. recalculateFoods then rebuilds the table rows and discreteCarbs, and
 * refreshView chooses between the empty layout and the list layout. The inner CarbUnitConfig holds
 * the current carb unit, its picker step and size, and both pickers. The add and manual buttons
 * first show a unit dialog while the carbUnitIndex setting is -1. Deleted foods are marked pending
 * sync instead of being dropped, so counts and totals skip them.
 */
package com.soltetix.contour.editview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.CarbRecord;
import app.model.GlucoseRecord;
import app.model.LabeledValue;
import app.util.AppUtils;

import java.util.ArrayList;

public class MealEntryView extends BaseEditView {
    final String separator = ":";
    Context context;
    /**
     * Index of the value picker's last confirmed choice. The carb amount is this index times
     * unitConfig.step, and Cancel puts the picker back to it.
     */
    protected int pickerValue;
    protected CarbUnitConfig unitConfig;
    protected int pendingCount = 0;
    /**
     * Carbs entered through the picker, in the current unit, and added to discreteCarbs for
     * totals. When it is zero and no food is active, refreshView keeps the empty layout.
     */
    protected int manualEntryValue = 0;
    /**
     * Sum of getTotalCarbs over food records not pending sync. recalculateFoods rebuilds it from
     * zero.
     */
    protected float discreteCarbs = 0;
    /**
     * Picker sheet height, measured on the first draw. It is zero until then, and every slide
     * animation moves the sheet by this distance.
     */
    protected int sheetHeight = 0;
    /**
     * Records parsed from the food string, including those later marked pending sync. Table row
     * ids are indexes into this list.
     */
    ArrayList<CarbRecord> foodItems;
    /**
     * Labels of the current foods, sent to the add-food activity under FoodItems.
     */
    ArrayList<String> foodNames;
    OnyxTextView mealMarkerText;
    ScrollView scrollView;
    LinearLayout rootLayout, addButtonLayout, manualButtonLayout, pickerRootLayout, scrollContent;
    private LinearLayout mealMarkerLayout;
    LabelBox unitCarbsButton;
    LabelBox manualCarbsButton;
    String manualCarbsText;
    LinearLayout pickerSheet;
    EditTable foodListView;
    TextView mealTypeText;
    /**
     * Id last passed to setMealType. 0 and 5 hide the label, and 1 to 4 select a text.
     */
    private int mealType;
    /**
     * Unit index held just before the latest radio change in the unit dialog. A value of -1 here
     * makes Continue skip the analytics event.
     */
    int prevUnitIndex;
    ImageView mealMarkerIcon;
    private UiMetrics screenSizer;

    /**
     * Builds two layouts once. rootLayout holds the add button, meal type label, scroll area,
     * manual carbs button and meal marker. pickerRootLayout holds the picker sheet.
     * showManualEntry, showNormalLayout and refreshFoodList later refill rootLayout from these
     * saved views without creating new ones.
     */
    public MealEntryView(Context context) {
        super(context);
        this.context = context;
        foodItems = new ArrayList<CarbRecord>();
        foodNames = new ArrayList<String>();
        // Created before the pickers exist, so applyUnit only sets the label, step and count here.
        // A -1 setting falls to the default table of step 5 and 101 entries.
        this.unitConfig = new CarbUnitConfig(DataManager.getInstance().getSettingAsInt("carbUnitIndex"));
        this.manualEntryValue = 0;
        // Starts as "0 " followed by the unit label.
        this.manualCarbsText = manualEntryValue + " " + this.unitConfig.unitLabel;
        this.rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rootLayoutLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayoutLP.bottomMargin = 50;
        this.rootLayout.setLayoutParams(rootLayoutLP);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        this.addButtonLayout = new LinearLayout(getContext());
        this.addButtonLayout.setOrientation(LinearLayout.VERTICAL);
        this.addButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addButtonLayout.setPadding(0, this.horizontalPadding, 0, (int) (this.horizontalPadding * 0.5));
        TextView addButton = new TextView(getContext());
        LinearLayout.LayoutParams addButtonLP = new LinearLayout.LayoutParams(this.contentWidth, (int) getResources().getDimension(R.dimen.addactivity_btn_height));
        addButton.setLayoutParams(addButtonLP);
        addButton.setText(getResources().getString(R.string.comm_addeditfoodtxt));
        addButton.setContentDescription(context.getString(R.string.COMM_editFoodvoice));
        addButton.setTypeface(fontRoman);
        addButton.setBackground(getResources().getDrawable(R.drawable.editview_whitebg));
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        addButton.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
        addButton.setGravity(Gravity.CENTER);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsProxy.logEvent(getContext(), "EditEntry", "Meal", "AddFood");
                // A setting of -1 means no unit is chosen yet. pendingUnit 0 tells the dialog's
                // Continue to open add food afterwards instead of the manual picker.
                if (DataManager.getInstance().getSettingAsInt("carbUnitIndex") == -1) {
                    unitConfig.pendingUnit = 0;
                    showCarbUnitDialog();
                } else
                    openAddFood();
            }
        });
        this.addButtonLayout.addView(addButton);

        mealTypeText = new TextView(getContext());
        LinearLayout.LayoutParams mealTypeTextLP = new LinearLayout.LayoutParams(this.contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        mealTypeTextLP.setMargins(0, 36, 0, 0);
        this.mealTypeText.setLayoutParams(mealTypeTextLP);
        // 0 makes setMealType hide the label until a real type is set.
        mealType = 0;
        mealTypeText.setTypeface(fontMedium, Typeface.BOLD);
        mealTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mealTypeText.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
        mealTypeText.setGravity(Gravity.START);
        this.addButtonLayout.addView(mealTypeText);

        this.rootLayout.addView(this.addButtonLayout);

        this.scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollViewLP = new LinearLayout.LayoutParams(this.contentWidth, 0);
        scrollViewLP.weight = 1;
        scrollView.setLayoutParams(scrollViewLP);
        scrollView.setFillViewport(false);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(180);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollContent = new LinearLayout(context);
        LinearLayout.LayoutParams scrollContentLP = new LinearLayout.LayoutParams(-1, -1);
        scrollContent.setLayoutParams(scrollContentLP);
        scrollView.addView(scrollContent);
        this.rootLayout.addView(this.scrollView);


        this.manualButtonLayout = new LinearLayout(context);
        this.manualButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(this.contentWidth, LayoutParams.WRAP_CONTENT));
        // Bottom gap of 21 dp below the manual carbs button.
        this.manualButtonLayout.setPadding(0, 0, 0, UiMetrics.getInstance(context).dp(21));
        this.manualButtonLayout.setOrientation(LinearLayout.VERTICAL);
        this.manualCarbsButton = new LabelBox(context, getResources().getString(R.string.comm_othercarbbtn), manualCarbsText, false);
        this.manualCarbsButton.setLabelWidthFraction(0.65);
        this.manualCarbsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsProxy.logEvent(getContext(), "EditEntry", "Meal", "ManualCarbs");
                if (DataManager.getInstance().getSettingAsInt("carbUnitIndex") == -1) {
                    unitConfig.pendingUnit = 1;
                    showCarbUnitDialog();
                } else
                    showManualEntry();
            }
        });

        this.mealMarkerLayout = new LinearLayout(context);
        this.mealMarkerLayout.setLayoutParams(new LinearLayout.LayoutParams(this.contentWidth, LayoutParams.WRAP_CONTENT));
        this.mealMarkerLayout.setPadding(0, UiMetrics.getInstance(context).dp(21), 0, UiMetrics.getInstance(context).dp(21));
        this.mealMarkerLayout.setGravity(Gravity.CENTER);
        this.mealMarkerLayout.setBackground(getResources().getDrawable(R.drawable.editview_styleguide_graybtn));

        this.manualButtonLayout.addView(this.manualCarbsButton);
        mealMarkerText = new OnyxTextView(getContext());
        this.screenSizer = UiMetrics.getInstance(context);

        mealMarkerIcon = new ImageView(context);
        mealMarkerIcon.setImageDrawable(getResources().getDrawable(R.drawable.editview_mealmark_icon));

        // The icon is 7% of the screen width and 3% of the height. On a 1080 by 1920 screen that
        // gives 75 by 57 pixels after truncation.
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams((int) (screenSizer.getScreenWidth() * 0.07), (int) (screenSizer.getScreenHeight() * 0.03));
        mealMarkerIcon.setLayoutParams(lpImage);

        this.mealMarkerLayout.addView(mealMarkerIcon, lpImage);

        mealMarkerText.setFontName("avenir-roman.otf");
        mealMarkerText.setText(R.string.comm_mealmarkerbtn);
        mealMarkerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        mealMarkerText.setTextColor(getResources().getColor(R.color.editview_button_textcolor));
        mealMarkerText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mealMarkerTextLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mealMarkerTextLP.setMargins(smallPadding * 2, 0, 0, 0);

        mealMarkerText.setLayoutParams(mealMarkerTextLP);
        mealMarkerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsProxy.logEvent(getContext(), "EditEntry", "Meal", "MealMarker");
                ((EditviewActivity) getContext()).openMealmarkIfAllowed();
            }
        });
        mealMarkerLayout.addView(mealMarkerText);


        this.rootLayout.addView(this.manualButtonLayout);
        this.rootLayout.addView(mealMarkerLayout);

        // This layout stays detached until showManualEntry puts it into rootLayout.
        this.pickerRootLayout = new LinearLayout(context);
        this.pickerRootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.pickerRootLayout.setOrientation(LinearLayout.VERTICAL);
        this.pickerRootLayout.setGravity(Gravity.CENTER);

        LinearLayout unitButtonRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams unitButtonRowLP = new LinearLayout.LayoutParams(this.contentWidth, LayoutParams.WRAP_CONTENT);
        unitButtonRowLP.setMargins(0, this.horizontalPadding, 0, this.horizontalPadding);

        unitButtonRow.setLayoutParams(unitButtonRowLP);
        // Starts with only the unit label. The value picker listener and the Done and Cancel
        // handlers update its chosen text.
        this.unitCarbsButton = new LabelBox(context, getResources().getString(R.string.comm_othercarbbtn), this.unitConfig.unitLabel, false);

        unitButtonRow.addView(this.unitCarbsButton);
        this.pickerRootLayout.addView(unitButtonRow);

        this.pickerSheet = new LinearLayout(getContext());
        LinearLayout.LayoutParams pickerSheetLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        pickerSheetLP.weight = 1;
        pickerSheet.setLayoutParams(pickerSheetLP);
        pickerSheet.setOrientation(LinearLayout.VERTICAL);
        pickerSheet.setGravity(Gravity.BOTTOM);

        RelativeLayout pickerSheetTop = new RelativeLayout(getContext());
        pickerSheetTop.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pickerSheetTop.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickertop_bg));

        TextView cancelButton = new TextView(getContext());
        cancelButton.setText(getResources().getString(R.string.comm_cancelbtn));
        cancelButton.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel slides the sheet down by sheetHeight. fillAfter keeps it there until
                // showManualEntry slides it back, and the restore waits for the animation to end.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, sheetHeight);
                anim.setDuration(200);
                anim.setFillAfter(true);
                pickerSheet.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation arg0) {
                        // Discards any scrolling by resetting the picker to the last confirmed
                        // index. The buttons are re-enabled with the same second argument, 2, that
                        // showManualEntry used to disable them.
                        unitConfig.valuePicker.setValue(pickerValue);
                        unitCarbsButton.setChosen(manualCarbsText, pickerValue);
                        ((EditviewActivity) (context)).setButtonsEnabled(true, 2);
                        refreshView();
                    }

                    public void onAnimationRepeat(Animation arg0) {}

                    public void onAnimationStart(Animation arg0) {}
                });
            }
        });

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_START);
        pickerSheetTop.addView(cancelButton, rp);

        TextView doneButton = new TextView(getContext());

        doneButton.setText(getResources().getString(R.string.comm_donebtn));
        doneButton.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_picker_done_fontsize_in_bubble));

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, sheetHeight);
                anim.setDuration(200);
                anim.setFillAfter(true);
                pickerSheet.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                        // Commits the scrolled index. For example, index 7 with step 5 gives
                        // manualEntryValue 35 and the text "35 " plus the unit label.
                        int carbValueIndex = unitConfig.valuePicker.getValue();
                        pickerValue = carbValueIndex;
                        manualEntryValue = carbValueIndex * unitConfig.step;
                        manualCarbsText = manualEntryValue + " " + unitConfig.unitLabel;
                        manualCarbsButton.pickerText.setText(manualCarbsText);
                        ((EditviewActivity) (context)).setButtonsEnabled(true, 2);
                        DataManager.getInstance().setUnitMode(manualEntryValue);
                        refreshView();
                    }

                    public void onAnimationRepeat(Animation arg0) {}

                    public void onAnimationStart(Animation arg0) {}
                });
            }
        });

        rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_END);
        pickerSheetTop.addView(doneButton, rp);
        LinearLayout pickerSheetBottom = new LinearLayout(getContext());
        LinearLayout.LayoutParams pickerSheetBottomLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        pickerSheetBottomLP.weight = 1;
        pickerSheetBottom.setLayoutParams(pickerSheetBottomLP);
        pickerSheetBottom.setGravity(Gravity.CENTER);
        pickerSheetBottom.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_pickerbottom_bg));

        pickerSheet.addView(pickerSheetTop);
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.editivew_add_activity_picker_linecolor));
        line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        pickerSheet.addView(line);
        pickerSheet.addView(pickerSheetBottom);

        LinearLayout pickerLayout = new LinearLayout(getContext());
        pickerLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        pickerLayout.setGravity(Gravity.CENTER);
        // Value and unit pickers split the screen width 70% to 30%.
        LinearLayout.LayoutParams valuePickerLP = new LinearLayout.LayoutParams((int) (this.screenWidth * 0.7), LayoutParams.WRAP_CONTENT);
        unitConfig.valuePicker = new NumberPicker(getContext());
        unitConfig.valuePicker.setLayoutParams(valuePickerLP);
        unitConfig.valuePicker.setWrapSelectorWheel(false);
        unitConfig.valuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        unitConfig.valuePicker.setWrapSelectorWheel(false);
        // Fills the value range now that valuePicker exists. Its inner guard passes because both
        // LabelBoxes were created above.
        unitConfig.updatePickerValues();
        unitConfig.valuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker numberPicker, int old, int newVal) {
                // Live preview only. For example, newVal 4 with step 5 shows "20 " plus the label,
                // and nothing is committed until Done.
                unitCarbsButton.setChosen((newVal * unitConfig.step) + " " + unitConfig.unitLabel, newVal);
            }
        });

        LinearLayout.LayoutParams unitPickerLP = new LinearLayout.LayoutParams((int) (this.screenWidth * 0.3), LayoutParams.WRAP_CONTENT);
        unitConfig.unitPicker = new NumberPicker(getContext());
        unitConfig.unitPicker.setLayoutParams(unitPickerLP);
        // Disabled and given a single entry, the unit label, so it only displays the unit next to
        // the values.
        unitConfig.unitPicker.setEnabled(false);
        unitConfig.unitPicker.setWrapSelectorWheel(false);
        unitConfig.unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        unitConfig.updateUnitPicker();
        // Device configs 1 and 2 both scale the pickers by 1.5. Any other value leaves them at
        // their normal size.
        int DeviceSize = AppUtils.getDeviceConfig(context);
        if (DeviceSize == 2) {
            unitConfig.valuePicker.setScaleX((float) 1.5);
            unitConfig.valuePicker.setScaleY((float) 1.5);
            unitConfig.unitPicker.setScaleX((float) 1.5);
            unitConfig.unitPicker.setScaleY((float) 1.5);
        }
        if (DeviceSize == 1) {
            unitConfig.valuePicker.setScaleX((float) 1.5);
            unitConfig.valuePicker.setScaleY((float) 1.5);
            unitConfig.unitPicker.setScaleX((float) 1.5);
            unitConfig.unitPicker.setScaleY((float) 1.5);
        }
        pickerLayout.addView(unitConfig.valuePicker);
        pickerLayout.addView(unitConfig.unitPicker);

        pickerSheetBottom.addView(pickerLayout);

        pickerRootLayout.addView(pickerSheet);

        addView(rootLayout);
        // The table is not attached yet. refreshFoodList adds it to scrollContent the first time a
        // list is shown.
        foodListView = new EditTable(getContext(), 0);
        foodListView.setOnDeletedListener(new EditTable.EditTableDeleteListener() {
            @Override
            public void onDeleted(int rowId) {
                // rowId is the foodItems index that recalculateFoods gave to addFoodRow.
                removeFood(rowId);
            }
        });
        // The table's extra row opens the picker directly, without checking whether a unit is set.
        if (foodListView.otherRow != null) {
            foodListView.otherRow.setCustomListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showManualEntry();
                }
            });
        }
    }

    /**
     * Short texts for ids 1 to 4 and an empty string for any other id. setMealType uses them once
     * foods or manual carbs exist.
     */
    private String getMealTypeShortLabel(int id) {
        switch (id) {
            case 1:
                return getResources().getString(R.string.comm_brkfast);

            case 2:
                return getResources().getString(R.string.comm_lnch);
            case 3:
                return getResources().getString(R.string.comm_dnnr);

            case 4:
                return getResources().getString(R.string.comm_snck);

            default:
                return "";

        }
    }

    /**
     * Longer texts for ids 1 to 4, used while the meal has no active food and no manual carbs. Any
     * other id gives an empty string.
     */
    private String getMealTypeLabel(int id) {
        switch (id) {
            case 1:
                return getResources().getString(R.string.comm_breakfastreminder);

            case 2:
                return getResources().getString(R.string.comm_lunchbtn);
            case 3:
                return getResources().getString(R.string.comm_dinnerbtn);

            case 4:
                return getResources().getString(R.string.comm_snackbtn);

            default:
                return "";

        }
    }

    /**
     * Marks the record pending sync instead of removing it, so the indexes and row ids of later
     * foods stay valid. A rowId outside the list does nothing. recalculateFoods then leaves the
     * record out of the rows and recomputes discreteCarbs from zero.
     */
    protected void removeFood(int rowId) {
        if (foodItems.size() > rowId) {
            CarbRecord record = foodItems.get(rowId);
            discreteCarbs -= record.getTotalCarbs();
            record.markPendingSync();
            // List.remove by object drops only the first name equal to this label.
            foodNames.remove(record.getLabel());
            recalculateFoods();
            refreshView();
        }
    }

    /**
     * Subtracts, marks and unnames each record, then empties both lists and DataManager's pending
     * items. An empty list changes nothing.
     */
    private void clearFoods() {
        if (foodItems.size() > 0) {
            CarbRecord record;
            for (int i = 0; i < foodItems.size(); i++) {
                record = foodItems.get(i);
                discreteCarbs -= record.getTotalCarbs();
                record.markPendingSync();
                foodNames.remove(record.getLabel());
            }
            DataManager.getInstance().clearPending();
            foodItems.clear();
            foodNames.clear();
        }
    }

    // Entries come in triples of food name, carbs and amount, separated by "<<f>>".
    public void parseFoods(String foods) {
        // An empty string marks every current food pending sync and returns without parsing. Any
        // other string first clears the old foods so the parse replaces them.
        if (foods.isEmpty()) {
            if (foodItems.size() > 0) {
                for (int i = 0; i < foodItems.size(); i++) {
                    removeFood(i);
                }
            }
            return;
        } else {
            clearFoods();
        }
        // For example, "Apple<<f>>15<<f>>1" splits into three fields and yields one record with
        // carbs 15 and amount 1. Fewer than three fields adds nothing.
        String[] foodDetails = foods.split("<<f>>");
        DataManager dm = DataManager.getInstance();
        ArrayList<LabeledValue> foodUnits = dm.getFoodUnits();
        int size = foodDetails.length;
        if (size > 2) {
            for (int i = 0; i < size; i += 3) {
                float carbCount = Float.parseFloat(foodDetails[i + 1]);
                float amount = Float.parseFloat(foodDetails[i + 2]);
                // The first field is found or added through findOrAddFoodUnit. The stored label is
                // read from the foodUnits list at the returned index.
                int unitId = dm.findOrAddFoodUnit(foodDetails[i], 0);
                String unitName = foodUnits.get(unitId).getLabel();
                CarbRecord carbRecord = new CarbRecord();
                carbRecord.update(unitName, carbCount, amount);
                foodItems.add(carbRecord);

                // If a pending item has the same label, the last such item is replaced in place,
                // which keeps the pending order. Otherwise the record is appended.
                int existIndex = -1;
                ArrayList<CarbRecord> pending = dm.getPendingItems();
                for (int k = 0; k < pending.size(); k++) {
                    if (pending.get(k).getLabel().equals(carbRecord.getLabel()))
                        existIndex = k;
                }
                if (existIndex != -1) {
                    dm.removePending(existIndex);
                    dm.insertPendingItem(carbRecord, existIndex);
                } else {
                    dm.addPendingItem(carbRecord);
                }
                foodNames.add(carbRecord.getLabel());
            }
            // Runs only when at least one triple was read. It rebuilds the rows and totals, then
            // shows the list layout.
            recalculateFoods();
            refreshFoodList();
        }
    }

    /**
     * Same as parseFoods, including the empty-string case.
     */
    public void updateFoods(String foods) {
        parseFoods(foods);
    }

    /**
     * Counts foods not pending sync. refreshView and setMealType combine this count with
     * manualEntryValue to decide whether anything has been entered.
     */
    protected int getActualFoodSize() {
        int count = 0;
        if (foodItems.size() > 0) {
            for (int i = 0; i < foodItems.size(); i++) {
                if (!foodItems.get(i).isPendingSync())
                    count++;
            }
        }
        return count;
    }

    protected float getDiscreteCarbs() {
        return discreteCarbs;
    }

    protected ArrayList<CarbRecord> getFoodList() {
        return this.foodItems;
    }

    public int getManualEntryValue() {
        return manualEntryValue;
    }

    /**
     * Food carbs plus manual carbs. For example, 42.5 plus 10 gives 52.5, and
     * getTotalWithManualCarbs returns the same sum.
     */
    public float getTotalValueWithManual() {
        return discreteCarbs + manualEntryValue;
    }

    protected float getTotalWithManualCarbs() {
        return discreteCarbs + manualEntryValue;
    }

    /**
     * For example, 35 and a label give "35 " followed by that label.
     */
    protected String formatCarbs(int amount, String label) {
        return String.format("%d %s", amount, label);
    }

    /**
     * Restores the empty layout. Emptying scrollContent also detaches foodListView, which
     * refreshFoodList attaches again later.
     */
    public void showNormalLayout() {
        rootLayout.removeAllViews();
        scrollContent.removeAllViews();
        rootLayout.addView(addButtonLayout);
        rootLayout.addView(scrollView);
        rootLayout.addView(manualButtonLayout);
        if (mealMarkerLayout != null) {
            rootLayout.addView(mealMarkerLayout);
        }
    }

    /**
     * Keeps the button but swaps the marker icon and text for the meal type text.
     */
    public void hideMealMarker() {
        mealMarkerIcon.setVisibility(View.GONE);
        mealMarkerText.setText(R.string.comm_mealtypebtn);
    }

    /**
     * Looks only at food carbs, so a manual entry alone returns false.
     */
    public boolean hasCarbs() {
        return (discreteCarbs != 0);
    }

    /**
     * Starts the add-food activity through the hosting activity with request code 1, passing the
     * current food names.
     */
    public void openAddFood() {

        Intent i = new Intent(getContext(), AddnewActivity.class);
        i.putExtra("NewCompType", 6);
        i.putStringArrayListExtra("FoodItems", foodNames);
        ((EditviewActivity) getContext()).startActivityForResult(i, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // On the first draw, measures the sheet and slides it up from its own height. Later draws
        // skip this once sheetHeight is nonzero, but a measured height of 0 repeats it.
        if (sheetHeight == 0) {
            sheetHeight = pickerSheet.getHeight();
            TranslateAnimation anim = new TranslateAnimation(0, 0, sheetHeight, 0);
            anim.setDuration(200);
            anim.setFillAfter(true);
            pickerSheet.startAnimation(anim);
        }
        super.onDraw(canvas);
    }

    /**
     * Shows a unit selection dialog. Continue stores the unit through changeUnit and then opens
     * add food or the manual picker, depending on pendingUnit.
     */
    public void showCarbUnitDialog() {

        AnalyticsProxy.logScreen(getContext(), "EditEntry", "Meal > AddFood > SelectCarbUnit");
        final Dialog dlg = new Dialog((EditviewActivity) getContext());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlg.setContentView(R.layout.editview_select_carb_units);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Touching outside does not close the dialog, so it ends only through Cancel or Continue.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle(null);
        dlg.show();

        TextView title = (TextView) dlg.findViewById(R.id.title);
        TextView content = (TextView) dlg.findViewById(R.id.content);
        title.setTypeface(fontMedium);
        content.setTypeface(fontMedium);

        RadioGroup group = (RadioGroup) dlg.findViewById(R.id.radio_group);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Records the old index before each change. When the preselection below changes
                // the checked button, this listener also runs, so a fresh config's -1 ends up
                // here.
                prevUnitIndex = unitConfig.selectedIndex;
                switch (checkedId) {
                    case R.id.radio_g:
                        unitConfig.selectedIndex = 0;
                        break;

                    case R.id.radio_ke:
                        unitConfig.selectedIndex = 1;
                        break;
                    case R.id.radio_be:
                        unitConfig.selectedIndex = 2;
                        break;
                    case R.id.radio_cc:
                        unitConfig.selectedIndex = 3;
                        break;
                    case R.id.radio_pt:
                        unitConfig.selectedIndex = 4;
                        break;
                }
            }
        });

        // An index outside 0 to 4, including the initial -1, preselects radio_g.
        int index = unitConfig.selectedIndex;
        if (index == 0)
            group.check(R.id.radio_g);
        else if (index == 1)
            group.check(R.id.radio_ke);
        else if (index == 2)
            group.check(R.id.radio_be);
        else if (index == 3)
            group.check(R.id.radio_cc);
        else if (index == 4)
            group.check(R.id.radio_pt);
        else
            group.check(R.id.radio_g);

        RadioButton gram = (RadioButton) dlg.findViewById(R.id.radio_g);
        RadioButton ke = (RadioButton) dlg.findViewById(R.id.radio_ke);
        RadioButton be = (RadioButton) dlg.findViewById(R.id.radio_be);
        RadioButton cc = (RadioButton) dlg.findViewById(R.id.radio_cc);
        RadioButton pt = (RadioButton) dlg.findViewById(R.id.radio_pt);

        gram.setTypeface(fontMedium);
        ke.setTypeface(fontMedium);
        be.setTypeface(fontMedium);

        Button cancelBtn = (Button) dlg.findViewById(R.id.cancelButton);
        cancelBtn.setTypeface(fontMedium);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Button continueBtn = (Button) dlg.findViewById(R.id.continueButton);
        continueBtn.setTypeface(fontMedium);
        continueBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs only for an index from 0 to 4 after at least one change past the initial
                // state. The array order matches the index order set by the radio listener.
                if ((unitConfig.selectedIndex >= 0 && unitConfig.selectedIndex <= 4) && prevUnitIndex != -1) {
                    String[] strCarbUnit = {"Grams", "CarbUnits", "BreadUnits", "CarbChoices", "CarbPoints"};
                    AnalyticsProxy.logEvent(getContext(), "EditEntry", "SelectCarbUnit", strCarbUnit[unitConfig.selectedIndex]);
                }
                dlg.dismiss();
                // Saving the unit makes the add and manual buttons skip this dialog from now on.
                unitConfig.changeUnit(unitConfig.selectedIndex);
                if (unitConfig.pendingUnit == 0)
                    openAddFood();
                else
                    showManualEntry();
            }
        });

        // Shifts each label right by the radio button's compound left padding so the labels line
        // up with the radio text.
        final TextView t1 = (TextView) dlg.findViewById(R.id.textView1);
        t1.setX(t1.getX() + gram.getCompoundPaddingLeft());
        final TextView t2 = (TextView) dlg.findViewById(R.id.textView2);
        t2.setX(t2.getX() + gram.getCompoundPaddingLeft());
        final TextView t3 = (TextView) dlg.findViewById(R.id.textView3);
        t3.setX(t3.getX() + gram.getCompoundPaddingLeft());
        final TextView t4 = (TextView) dlg.findViewById(R.id.textView4);
        t4.setX(t4.getX() + gram.getCompoundPaddingLeft());
        final TextView t5 = (TextView) dlg.findViewById(R.id.textView5);
        t5.setX(t5.getX() + gram.getCompoundPaddingLeft());
    }

    public void showMealMarker() {
        mealMarkerIcon.setVisibility(View.VISIBLE);
        mealMarkerText.setText(R.string.comm_mealmarkerbtn);
    }

    /**
     * Sets the manual value, then rebuilds the rows and shows the list layout with the new total.
     */
    public void setManualCarbsEntryFromBolus(int value) {
        setManualCarbsEntryFromDB(value);
        recalculateFoods();
        refreshFoodList();
    }

    /**
     * value is in the current unit, and the picker index uses integer division. For example, 37
     * with step 5 gives index 7, so the picker shows 35 while manualEntryValue stays 37.
     */
    protected void setManualCarbsEntryFromDB(int value) {
        this.manualEntryValue = value;
        this.pickerValue = value / this.unitConfig.step;
        this.manualCarbsText = this.manualEntryValue + " " + this.unitConfig.unitLabel;
        this.unitConfig.valuePicker.setValue(this.pickerValue);
        manualCarbsButton.pickerText.setText(this.manualCarbsText);
        unitCarbsButton.setChosen(this.manualCarbsText, this.pickerValue);
        refreshView();
    }

    public void setManualEntryValue(int value) {
        this.manualEntryValue = value;
    }

    /**
     * Ids 0 and 5 hide the label. Any other id shows the long text while nothing is entered and
     * the short text once foods or manual carbs exist. The font size is reapplied on every call.
     */
    public void setMealType(int typeId) {
        mealType = typeId;
        switch (typeId) {
            case 0:
            case 5:
                mealTypeText.setVisibility(View.GONE);
                break;

            default:
                mealTypeText.setVisibility(View.VISIBLE);
                if (getActualFoodSize() == 0 && manualEntryValue == 0)
                    mealTypeText.setText(getMealTypeLabel(typeId));
                else
                    mealTypeText.setText(getMealTypeShortLabel(typeId));
                mealTypeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
                break;
        }
    }

    /**
     * The next recalculateFoods call overwrites this value with its own sum.
     */
    public void setTotalValue(float value) {
        discreteCarbs = value;
    }

    /**
     * Replaces rootLayout's content with the picker and the meal marker, and disables the activity
     * buttons until Done or Cancel. The sheet slides up from sheetHeight, which is zero before the
     * first draw.
     */
    public void showManualEntry() {
        rootLayout.removeAllViews();
        rootLayout.addView(pickerRootLayout);
        if (mealMarkerLayout != null) {
            rootLayout.addView(mealMarkerLayout);
        }
        ((EditviewActivity) context).setButtonsEnabled(false, 2);
        TranslateAnimation anim = new TranslateAnimation(0, 0, sheetHeight, 0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        pickerSheet.startAnimation(anim);
    }

    /**
     * Attaches the table only once, then rebuilds rootLayout without the manual carbs button,
     * because the table's extra row takes its place. The total includes manual carbs.
     */
    protected void refreshFoodList() {
        if (foodListView.getParent() == null)
            scrollContent.addView(foodListView);
        foodListView.setOtherValue(formatCarbs(manualEntryValue, unitConfig.unitLabel));
        foodListView.setTotal(discreteCarbs + manualEntryValue);
        rootLayout.removeAllViews();
        rootLayout.addView(addButtonLayout);

        rootLayout.addView(scrollView);
        setMealType(mealType);

        if (mealMarkerLayout != null) {
            rootLayout.addView(mealMarkerLayout);
        }
    }

    /**
     * Uses the empty layout only when no active food exists and no manual value is set. Otherwise
     * it shows the list layout. The marker shows only when the event set holds a glucose record
     * with a nonzero value at item (1, 0).
     */
    public void refreshView() {
        if (getActualFoodSize() == 0 && manualEntryValue == 0) {
            showNormalLayout();
            ((EditviewActivity) context).updateDoneVisibility();
        } else {
            refreshFoodList();
        }
        GlucoseRecord glucose = (GlucoseRecord) (EditviewActivity.getEventSet().getItem(1, 0));
        if (glucose != null && glucose.getGlucose() != 0) {
            showMealMarker();
        } else {
            hideMealMarker();
        }
    }

    /**
     * Clears the rows and adds one row per active record, keyed by its foodItems index so a
     * deletion maps back to it. The extra row and the total are added only when foodItems is not
     * empty, including when every item is pending.
     */
    protected void recalculateFoods() {
        foodListView.rowContainer.removeAllViews();
        discreteCarbs = 0;
        if (foodItems.size() > 0) {
            CarbRecord record;
            for (int i = 0; i < foodItems.size(); i++) {
                record = foodItems.get(i);
                if (!record.isPendingSync()) {
                    foodListView.addFoodRow(record, i);
                    discreteCarbs += record.getTotalCarbs();
                }
            }
        }
        if (foodItems.size() > 0) {
            setMealType(mealType);
            foodListView.rowContainer.addView(foodListView.otherRow);
            foodListView.setTotal(discreteCarbs + manualEntryValue);
            setTotalValue(discreteCarbs);
            setManualEntryValue(manualEntryValue);
        }
    }

    /**
     * Holds the active carb unit's id, label, picker step and value count, plus both pickers.
     * pendingUnit records which action the unit dialog continues to after Continue.
     */
    final protected class CarbUnitConfig {
        int count;
        int step;

        String unitLabel;
        int unitId = -1;
        int selectedIndex = -1;
        NumberPicker valuePicker;
        NumberPicker unitPicker;
        int pendingUnit = 0;

        protected CarbUnitConfig(int id) {
            applyUnit(id);
        }

        protected void applyUnit(int id) {
            this.unitId = id;
            this.unitLabel = DataManager.getInstance().getCarbUnitLabel(id);

            // The value picker shows 0 to (count - 1) times step. For example, id 0 gives 0 to 500
            // in steps of 5, and id 2 gives 0 to 41 in steps of 1.
            switch (this.unitId) {
                case 1:
                case 4:
                    this.step = 1;
                    this.count = 51;
                    break;

                case 2:
                    this.step = 1;
                    this.count = 42;
                    break;

                case 3:
                    this.step = 1;
                    this.count = 34;
                    break;

                case 0:
                default:
                    this.step = 5;
                    this.count = 101;
                    break;
            }
        }

        /**
         * Stores the new unit as the setting and rebuilds both pickers, which also resets the
         * manual entry to 0.
         */
        protected void changeUnit(int id) {
            this.unitId = id;
            DataManager.getInstance().setCarbUnitIndex(id);
            applyUnit(id);
            updatePickerValues();
            updateUnitPicker();
        }

        /**
         * Does nothing until valuePicker and both LabelBoxes exist.
         */
        protected void updatePickerValues() {
            String values[] = new String[this.count];
            for (int i = 0; i < count; i++) {
                values[i] = (this.step * i) + "";
            }
            if (this.valuePicker != null) {
                if (unitCarbsButton != null && manualCarbsButton != null) {

                    // Clears the old displayed array before changing the range, so that array is
                    // never checked against the new range. This matters when count grows, for
                    // example from 34 to 101.
                    valuePicker.setDisplayedValues(null);
                    valuePicker.setMinValue(0);
                    valuePicker.setMaxValue(count - 1);
                    valuePicker.setDisplayedValues(values);
                    valuePicker.setValue(pickerValue);
                    // Changing the unit resets the manual amount to 0 and the texts to "0 " plus
                    // the new label, while the picker keeps pickerValue's position.
                    manualEntryValue = 0;
                    manualCarbsText = manualEntryValue + " " + unitLabel;

                    unitCarbsButton.setChosen(manualCarbsText, pickerValue);
                    manualCarbsButton.pickerText.setText(manualCarbsText);
                }
            }
        }

        protected void updateUnitPicker() {
            if (this.unitPicker != null) {
                // Range 0 to 0 with one displayed entry, the unit label.
                this.unitPicker.setMaxValue(0);
                this.unitPicker.setMinValue(0);
                String values[] = new String[1];
                values[0] = this.unitLabel;
                this.unitPicker.setDisplayedValues(values);
            }
        }
    }
}
