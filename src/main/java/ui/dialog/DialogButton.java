/*
 * A dialog button configured from one entry's data map. "ButtonTextColour" sets the text colour
 * and weight, and an empty "ButtonText" turns it into an image button whose drawable is looked up
 * by the name in "ButtonImage". A click hands that same map to the ButtonActionListener. The
 * number argument picks width and placement. anchorBelow and anchorRightOf add further rules to
 * the stored layoutParams, so they must run after construction.
 */
package ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.soltetix.contour.R;

import app.util.AppUtils;

import java.util.HashMap;

public class DialogButton extends Button
{
    RelativeLayout.LayoutParams layoutParams;
    private ButtonActionListener listener;
    int padding = 0;

    public DialogButton(Context context, int id, int number, HashMap<String, Object> data, ButtonActionListener listener)
    {
        super(context);
        setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setId(id);
        // The map must contain "ButtonTextColour" and "ButtonText". Only the exact value "Black"
        // gives black normal-weight text; any other value, including an empty one, gives blue bold
        // text.
        if (!((String)data.get("ButtonTextColour")).isEmpty() && ((String)data.get("ButtonTextColour")).equals("Black"))
        {
            setTextColor(Color.parseColor("#000000"));
            Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Book.ttf");
            setTypeface(roboto, Typeface.NORMAL);
        } else
        {
            setTextColor(Color.parseColor("#007AFF"));
            Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Book.ttf");
            setTypeface(roboto, Typeface.BOLD);
        }
        setBackground(context.getDrawable(com.soltetix.contour.R.drawable.curve_btn_shape));
        setClickable(true);
        // The dimension is already in pixels, so it is set with COMPLEX_UNIT_PX to avoid a second
        // scaling.
        float textSize=this.getResources().getDimensionPixelSize(R.dimen.app_headder_size);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        if (((String)data.get("ButtonText")).isEmpty())
        {
            setScaleX(0.23f);
            setScaleY(0.7f);
            String text=context.getPackageName();
           // The drawable is resolved by name at runtime as "<package>:drawable/<ButtonImage>",
           // and it replaces the background set above.
           setBackgroundResource(context.getResources().getIdentifier(text+":drawable/" + data.get("ButtonImage"), null, null));
        } else
        {
            setTextValue((String) data.get("ButtonText"));
        }
        // Applies 10dp of padding, converted to pixels, on every side.
        padding = AppUtils.dpToPxInt(10);
        this.listener = listener;
        setPadding(padding, padding, padding, padding);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onButtonAction(data);
            }
        });
        // number 0 gives a full dialog_width button centred horizontally. 1 and 2 give half-width
        // buttons against the parent's left and right edges. Any other value gives a half-width
        // button centred vertically.
        if (number == 0)
        {
            layoutParams = new  RelativeLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.dialog_width), RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            this.setLayoutParams(layoutParams);
        } else if (number == 1)
        {
            layoutParams = new  RelativeLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.dialog_width)/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.setLayoutParams(layoutParams);
        } else if (number == 2)
        {
            layoutParams = new  RelativeLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.dialog_width)/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.setLayoutParams(layoutParams);
        } else
        {
            layoutParams = new  RelativeLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.dialog_width)/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            this.setLayoutParams(layoutParams);
        }
    }

    /**
     * Adds a rule to the rules already in layoutParams rather than replacing them, then reapplies
     * the params.
     */
    public void anchorBelow(int id)
    {
        layoutParams.addRule(RelativeLayout.BELOW, id);
        this.setLayoutParams(layoutParams);
    }

    public void anchorRightOf(int id)
    {
        layoutParams.addRule(RelativeLayout.RIGHT_OF, id);
        this.setLayoutParams(layoutParams);
    }

    public void setTextValue(String value)
    {
   this.setText(value);
    }
}
