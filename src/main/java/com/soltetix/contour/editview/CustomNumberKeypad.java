/*
 * An on-screen numeric keypad that inflates its own layout and sends each key press to an
 * InputConnection supplied from outside. Digit and separator keys are looked up by view id in a
 * sparse array to get the text they commit. Backspace removes the selection or one character, and
 * cancel and done send editor actions. Presses are ignored until setInputConnection has given it a
 * non-null connection. The separator key uses the default locale as read at construction.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CustomNumberKeypad extends LinearLayout implements View.OnClickListener {
    private TextView decimalView, digit0View, digit1View,digit2View,
            digit3View,digit4View,digit5View,digit6View,digit7View,digit8View,digit9View;
    private InputConnection inputConnection;
    private ImageView backSpaceView;
    /**
     * Filled in initViews with the ten digit ids and the separator id; the fallback branch of
     * onClick looks up the clicked id here to get the text to commit.
     */
    private SparseArray<String> keyValues = new SparseArray<String>();
    private String decimalSeparator = "";

    private OnyxTextView cancelButton, doneButton;

    public CustomNumberKeypad(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }

    public CustomNumberKeypad(Context aContext, AttributeSet aAttr, int aDefStyle) {
        super(aContext, aAttr,aDefStyle);
        // The separator comes from the default locale, for example "," under a German locale and
        // "." under US English, and a later locale change is not picked up.
        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Appending "" turns the char into a String, so it can be used both as the key label and
        // as committed text.
        decimalSeparator = decimalSymbols.getDecimalSeparator()+"";
        initViews(aContext, aAttr);
    }

    private void initViews(Context aContext, AttributeSet aAttrs) {
        LayoutInflater from = LayoutInflater.from(aContext);
        // Attaching to this layout makes it the parent of the inflated keys, which lets the
        // findViewById calls below find them.
        from.inflate(R.layout.custom_keypad, this, true);

        cancelButton = findViewById(R.id.cancelKeypadButton);
        cancelButton.setOnClickListener(this);

        doneButton = findViewById(R.id.doneKeypadButton);
        doneButton.setOnClickListener(this);

        digit0View = findViewById(R.id.numberPad0);
        digit1View = findViewById(R.id.numberPad1);
        digit2View = findViewById(R.id.numberPad2);
        digit3View = findViewById(R.id.numberPad3);
        digit4View = findViewById(R.id.numberPad4);
        digit5View = findViewById(R.id.numberPad5);
        digit6View = findViewById(R.id.numberPad6);
        digit7View = findViewById(R.id.numberPad7);
        digit8View = findViewById(R.id.numberPad8);
        digit9View = findViewById(R.id.numberPad9);
        decimalView = findViewById(R.id.decimalSeparator);
        decimalView.setText(decimalSeparator);
        decimalView.setOnClickListener(this);
        backSpaceView = findViewById(R.id.backSpace);
        backSpaceView.setOnClickListener(this);

        digit0View.setOnClickListener(this);
        digit1View.setOnClickListener(this);
        digit2View.setOnClickListener(this);
        digit3View.setOnClickListener(this);
        digit4View.setOnClickListener(this);
        digit5View.setOnClickListener(this);
        digit6View.setOnClickListener(this);
        digit7View.setOnClickListener(this);
        digit8View.setOnClickListener(this);
        digit9View.setOnClickListener(this);
        keyValues.put(R.id.numberPad0, "0");
        keyValues.put(R.id.numberPad1, "1");
        keyValues.put(R.id.numberPad2, "2");
        keyValues.put(R.id.numberPad3, "3");
        keyValues.put(R.id.numberPad4, "4");
        keyValues.put(R.id.numberPad5, "5");
        keyValues.put(R.id.numberPad6, "6");
        keyValues.put(R.id.numberPad7, "7");
        keyValues.put(R.id.numberPad8, "8");
        keyValues.put(R.id.numberPad9, "9");
        // The separator key commits the same locale string it shows.
        keyValues.put(R.id.decimalSeparator, decimalSeparator);
    }

    @Override
    public void onClick(View v) {
        if(inputConnection == null) return; //Do nothing if there's no input connection
        if(v.getId() == R.id.backSpace){
            // With no selection, one character before the cursor is deleted; otherwise committing
            // an empty string replaces the selected text.
            if(TextUtils.isEmpty(inputConnection.getSelectedText(0))){
                inputConnection.deleteSurroundingText(1,0);
            }
            else{
                inputConnection.commitText("", 1);
            }
        }else if(v.getId() == R.id.cancelKeypadButton){
            // Cancel is sent as IME_NULL, and the receiving editor decides how to react to it.
            inputConnection.performEditorAction(EditorInfo.IME_NULL);
        }else if(v.getId() == R.id.doneKeypadButton){
            inputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        }else{
            String text = keyValues.get(v.getId());
            inputConnection.commitText(text, 1);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Only a visibility change of this keypad itself counts, not one passed down from an
        // ancestor, so the keypad is clickable exactly while it is VISIBLE.
        if(changedView.getId() == this.getId()){
            changedView.setClickable(visibility == View.VISIBLE);
        }
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    public void setCancelButtonVisibility(int visibility) {
        cancelButton.setVisibility(visibility);;
    }

    public void setDeciSeparatorByGlucose(int unitConfig){
        // The separator is shown only when unitConfig is 1; INVISIBLE keeps its space, so the
        // other keys stay in place.
        decimalView.setVisibility(unitConfig == 1 ? VISIBLE : INVISIBLE);
    }

    public void setDeciSeparatorByMed(int med) {
        // Here the separator is shown only when med is 0, and it is otherwise hidden without
        // giving up its space.
        decimalView.setVisibility(med == 0 ? VISIBLE : INVISIBLE);
    }
}
