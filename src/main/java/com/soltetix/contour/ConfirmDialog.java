/*
 * Builds a full-screen dialog from a fixed layout with a title, a message and either two buttons
 * or a single OK button, then reports which button was pressed to an optional listener. The caller
 * sets the listener and then calls show. Each show builds a new Dialog but writes the shared
 * requestCode and extra fields, so those fields hold only the latest call's values.
 */
package com.soltetix.contour;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmDialog {
    /**
     * Used to create the Dialog and to load the bundled font asset for every text view and button.
     */
    Context context = null;
    ConfirmListener listener = null;
    /**
     * The click handlers read this field, not a captured parameter, so a dialog still open when
     * show runs again reports the newer code.
     */
    int requestCode;
    /**
     * Null until the first show, then the optional third option or an empty string.
     */
    String extra;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public String getExtra() {
        return extra;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * options needs at least two entries: index 0 is the title and index 1 the message, and fewer
     * throws ArrayIndexOutOfBoundsException at options[1].
     */
    public void show(int requestCode, String... options) {
        this.requestCode = requestCode;
        final Dialog dialog = new Dialog(context,android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.popup_new_bg_reading);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle(null);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        title.setText(options[0]);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        message.setText(options[1]);
        // Only an array of exactly three keeps the third value: show(1, "T", "M", "x") gives "x",
        // while show(1, "T", "M") and a four-entry array both give "".
        extra =  (options.length == 3) ? options[2] : "";
        Button negativeButton = (Button) dialog.findViewById(R.id.negetive);
        negativeButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first and the listener is told second; with no listener set, a
                // click only closes the dialog.
                dialog.dismiss();
                if(listener != null) {
                    listener.onNegative(ConfirmDialog.this.requestCode);
                }
            }
        });
        Button positiveButton;
        // request code 555 shows a single OK button instead of the two-button row
        if ( requestCode == 555) {
            // In this mode the positive action is wired to the single-button row's OK button, and
            // the two-button row is removed from the layout.
            positiveButton  = (Button) dialog.findViewById(R.id.okbutton);
            LinearLayout dualButton = (LinearLayout) dialog.findViewById(R.id.double_button);
            dualButton.setVisibility(View.GONE);
            LinearLayout singleButton = (LinearLayout) dialog.findViewById(R.id.single_button);
            singleButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton = (Button) dialog.findViewById(R.id.positive);
        }
        positiveButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(listener != null) {
                    listener.onPositive(ConfirmDialog.this.requestCode);
                }
            }
        });
        dialog.show();
    }


    /**
     * Both methods receive the request code of the most recent show call.
     */
    public interface ConfirmListener{
        void onPositive(int requestCode);
        void onNegative(int requestCode);
    }
}
