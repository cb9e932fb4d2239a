/*
 * Builds one form row with a label on the left and a value area on the right, picked by
 * isReadOnly. When isReadOnly is false, the right side is a box showing a chosen value. When it is
 * true, the right side is a numeric entry field with a unit beside it. The constructor splits the
 * row into two equal halves of 93% of the screen width, and setLabelWidthFraction can resize them
 * later. setChosen, getChosenIndex and getPickerText store and read back a selection supplied by
 * the caller.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.R;

public class LabelBox extends LinearLayout
{
    /**
     * Created only when isReadOnly is false and null otherwise, so setChosen and getPickerText
     * need that layout.
     */
    TextView pickerText;
    TextView readOnlyText;
    /**
     * Created only when isReadOnly is true, as is readOnlyText; both stay null in the other
     * layout.
     */
    MealmarkEditText editText;
    RelativeLayout box;
    /**
     * Index last passed to setChosen, or 0 until then; it is never checked against any list here.
     */
    int chosenIndex = 0;
    Context context;

    public LabelBox(Context context, String text, String spinnerToken, boolean isReadOnly)
    {
        super(context);
        this.setOrientation(HORIZONTAL);
        this.context = context;
        // Each half of the row takes half of 93% of the screen width
        int padding = (int) (UiMetrics.getInstance(context).screenWidth * 0.93 * 0.5);

        LinearLayout textLayout = new LinearLayout(context);
        LinearLayout boxLayout = new LinearLayout(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(padding,
                                                                                   LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams boxLayoutParams = new LinearLayout.LayoutParams(padding,
                                                                                  LayoutParams.WRAP_CONTENT);


        // END gravity pushes the value box to the right edge of its half.
        boxLayout.setGravity(Gravity.END);
        TextView labelText = new TextView(context);
        labelText.setText(text);
        labelText.setTextColor(getResources().getColor(R.color.editview_labelbox_label_textcolor));
        labelText.setTypeface(UiMetrics.getInstance(context).mediumTypeface);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                              getResources().getInteger(R.integer.edit_labelbox_fontsize));
        // These 10 dp are also used below as the top and bottom margins of the unit text.
        int labelPadding = UiMetrics.getInstance(context).dp(10);
        labelText.setPadding(labelPadding,labelPadding,labelPadding,labelPadding);
        textLayout.addView(labelText);
        if (!isReadOnly)
        {
            box = new RelativeLayout(context);
            // The box height comes from a dimension resource, and its width fills the right half.
            int height = (int) this.getResources().getDimension(R.dimen.addactivity_btn_height);

            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                                height);

            box.setBackground(getResources().getDrawable(R.drawable.editview_graywhitebg));

            pickerText = new TextView(context);
            pickerText.setTypeface(UiMetrics.getInstance(context).lightTypeface);
            pickerText.setText(spinnerToken);
            pickerText.setTextColor(getResources().getColor(R.color.editview_labelbox_box_textcolor));
            pickerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                   getResources().getInteger(R.integer.edit_labelbox_fontsize));
            RelativeLayout.LayoutParams pickerTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                            LayoutParams.WRAP_CONTENT);
            // CENTER gravity on the RelativeLayout centres pickerText, which has no placement
            // rules of its own.
            box.setGravity(Gravity.CENTER);
            box.addView(pickerText,pickerTextParams);
            boxLayout.addView(box,boxParams);
        }
        else
        {
            box = new RelativeLayout(context);
            box.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            box.setBackground(getResources().getDrawable(R.drawable.editview_graywhitebg));
            box.setPadding(0,0,0,0);

            readOnlyText = new TextView(context);
            readOnlyText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            readOnlyText.setGravity(Gravity.CENTER);
            readOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                     getResources().getInteger(R.integer.edit_labelbox_fontsize));

            editText = new MealmarkEditText(context,null);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            editText.setGravity(Gravity.CENTER);
            // Opens a number keyboard with a decimal point; with the 3-character filter below, 9.5
            // or 120 fit but 12.5 does not.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setSingleLine(true);
            editText.setBackground(null);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                 getResources().getInteger(R.integer.edit_labelbox_fontsize));

            // Set filters so that we can only enter 3 characters
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(3);
            editText.setFilters(fArray);

            TextView unitText = new TextView(context);
            unitText.setTypeface(UiMetrics.getInstance(context).lightTypeface);
            unitText.setText(spinnerToken);
            unitText.setTextColor(getResources().getColor(R.color.editview_labelbox_label_textcolor));
            unitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                 getResources().getInteger(R.integer.edit_labelbox_fontsize));
            RelativeLayout.LayoutParams pickerTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                            LayoutParams.WRAP_CONTENT);
            // The unit text is pinned to the right edge and kept in from it by 5% of the screen
            // width, e.g. 54 px on a 1080 px screen.
            pickerTextParams.setMargins(0,labelPadding,(int) (UiMetrics.getInstance(context).screenWidth * 0.05),labelPadding);
            pickerTextParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            pickerTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // readOnlyText and editText get no RelativeLayout rules, so both sit at the box's
            // top-left; readOnlyText is given no text here.
            box.addView(readOnlyText);
            box.addView(editText);

            box.addView(unitText,pickerTextParams);
            boxLayout.addView(box);
        }
        // Added in this order so setLabelWidthFraction finds the label half at index 0 and the box
        // half at index 1.
        this.addView(textLayout,textLayoutParams);
        this.addView(boxLayout,boxLayoutParams);

    }

    /**
     * widthPercentage is the fraction of 93% of the screen width given to the label, and the box
     * takes the rest. For a 1080 px screen and 0.4, the label gets 1004.4 × 0.4 = 401 px and the
     * box gets 1004.4 × 0.6 = 602 px, each truncated, so a pixel can be lost between them.
     */
    public void setLabelWidthFraction(double widthPercentage)
    {
        int width1 = (int) (UiMetrics.getInstance(context).screenWidth * 0.93 * widthPercentage);
        int width2 = (int) (UiMetrics.getInstance(context).screenWidth * 0.93 * (1.0 - widthPercentage));

        // The constructor adds exactly two children; with any other count the row is left
        // unchanged.
        if (this.getChildCount() == 2)
        {
            View textLayout = getChildAt(0);
            View boxLayout = getChildAt(1);
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(width1,
                                                                                       LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams boxLayoutParams = new LinearLayout.LayoutParams(width2,
                                                                                      LayoutParams.WRAP_CONTENT);

            textLayout.setLayoutParams(textLayoutParams);
            boxLayout.setLayoutParams(boxLayoutParams);
        }
    }

    public void setChosen(String chosenString, int chosenIndex)
    {
        this.chosenIndex = chosenIndex;
        // Only the text is changed; the index is stored as given, without any lookup.
        pickerText.setText(chosenString);
    }

    public int getChosenIndex()
    {
        return chosenIndex;
    }

    public String getPickerText()
    {
        // Returns the text in the picker box, which is spinnerToken until setChosen replaces it.
        return (String) pickerText.getText();
    }

}
