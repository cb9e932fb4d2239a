/*
 * Builds a full-width horizontal row that centers an inner row holding an icon and a white label,
 * both chosen in the constructor from the meal-type attribute in XML. Meal type 3 gives the
 * fasting look, 1 the before-meal look and 2 the after-meal look. Any other value, including the
 * default 0, leaves the icon without a drawable and the label without text. The selected flag
 * starts false, and each toggleSelected call flips it and restyles the label, icon tint and
 * background.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.util.AppLogger;

public class RoundedButton extends LinearLayout {

    private static final int MODE_BEFOR = 1;
    private static final int MODE_AFTER = 2;
    private static final int MODE_FASTING = 3;

    ImageView icon;
    OnyxTextView label;
    boolean iconEnabled;
    boolean selected;
    int layoutMode;
    int mealType;

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is read as the icon flag, 1 as the meal type and 2 as the layout mode; the
        // indices must follow the order of R.styleable.RoundedButton.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedButton, 0, 0);

        try {
            iconEnabled = a.getBoolean(0, false);
            // Defaults apply when an attribute is absent: layout mode 1, meal type 0 and no icon.
            layoutMode = a.getInt(2, 1);
            mealType = a.getInt(1, 0);
        } finally {
            a.recycle();
        }
        selected = false;

        UiMetrics metrics = UiMetrics.getInstance(context);

        LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(rlParams);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);

        LinearLayout iconAndLabel = new LinearLayout(context);

        LinearLayout.LayoutParams iconandlabelparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        iconAndLabel.setLayoutParams(iconandlabelparam);
        iconAndLabel.setGravity(Gravity.CENTER);
        iconAndLabel.setOrientation(LinearLayout.HORIZONTAL);

        icon = new ImageView(context);
        icon.setPadding(0, 0, 0, 0);

        LayoutParams params = null;

        // Converts 20 dp to pixels; it becomes the icon's right margin, which is the gap before
        // the label.
        int medRightPadding =metrics.dp(20);
        // The icon height is 0.9 × 0.4 = 36% of the screen height, truncated by the cast; a 1000
        // px screen gives 360 px.
        int triangle_icon_height = (int)(metrics.getScreenHeight()*.9*0.4);

        label = new OnyxTextView(context);
        label.setTextColor(Color.WHITE);
        Typeface type = metrics.lightTypeface;
        label.setTypeface(type);
        AppLogger.debug("RoundedButton.RoundedButton()", "font size : "+getResources().getInteger(R.integer.mealmark_rounded_button_fontsize) +"ht : "+triangle_icon_height);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.mealmark_rounded_button_fontsize));

        if(mealType==MODE_FASTING)
        {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.fastingicon));
            label.setText(getResources().getString(R.string.comm_fastingbtn));
            // The width is a dp value from an integer resource, converted to pixels. All three
            // branches use the same size and margin and differ only in drawable and text.
            params=new LayoutParams(metrics.dp(getResources().getInteger(R.integer.edit_mealmark_fasting_icon_width)),triangle_icon_height);
            params.rightMargin=medRightPadding;
            icon.setLayoutParams(params);

        }
        else if(mealType==MODE_BEFOR)
        {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.pre_apple_white));
            label.setText(getResources().getString(R.string.comm_beforemealbtn));
            params=new LayoutParams(metrics.dp(getResources().getInteger(R.integer.edit_mealmark_fasting_icon_width)),triangle_icon_height);
            params.rightMargin=medRightPadding;
            icon.setLayoutParams(params);

        }
        else if(mealType==MODE_AFTER)
        {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.post_apple_white_rb));
            label.setText(getResources().getString(R.string.comm_aftermealbtn));
            params=new LayoutParams(metrics.dp(getResources().getInteger(R.integer.edit_mealmark_fasting_icon_width)),triangle_icon_height);
            params.rightMargin=medRightPadding;
            icon.setLayoutParams(params);

        }

        // The icon is added first, so it sits to the left of the label in the horizontal row.
        iconAndLabel.addView(icon);
        iconAndLabel.addView(label);

        // The inner row wraps its content, so the outer row's center gravity centers the icon and
        // label as one block.
        addView(iconAndLabel);
    }

    /**
     * The first call after construction takes the else branch, because selected starts false.
     * Until then the label keeps the white color set in the constructor.
     */
    public void  toggleSelected() {
        if (selected) {
            selected = false;
            label.setTextColor(getResources().getColor(R.color.mealmark_mealmarker_button_active_bg));
            // The color filter tints the icon drawable with the same color as the label text.
            icon.setColorFilter(getResources().getColor(R.color.mealmark_mealmarker_button_active_bg));
            setBackground(getResources().getDrawable(R.drawable.editview_nobg_grayborder));
        } else {
            selected = true;
            label.setTextColor(getResources().getColor(R.color.mealmark_mealmarker_button_inactive_bg));
            icon.setColorFilter(getResources().getColor(R.color.mealmark_mealmarker_button_inactive_bg));
            setBackground(getResources().getDrawable(R.drawable.editview_rounded_whitebg));
        }
    }
}
