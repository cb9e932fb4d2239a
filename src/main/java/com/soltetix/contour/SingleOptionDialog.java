/*
 * Shows a one-button dialog with an optional title and an HTML-rendered message. Pressing the
 * button closes the dialog and passes the request code and extra string from show to an optional
 * listener.
 */
package com.soltetix.contour;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SingleOptionDialog {
    private Context context;
    private SingleOptionListener listener;

    public SingleOptionDialog(Context context) {
        this.context = context;
    }

    public void setListener(SingleOptionListener listener) {
        this.listener = listener;
    }

    /**
     * buttonText is a string resource id, and 0 keeps the layout's label. extra may be null and is
     * passed through unchanged.
     */
    public void show(final int requestCode, String title, String message, int buttonText, final String extra) {
        final Dialog dialog = new Dialog(context,android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.popup_partner_single_option);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle(null);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        // The null test runs first so equalsIgnoreCase is never called on null; a null or empty
        // title removes the view from the layout.
        if (title == null || title.equalsIgnoreCase("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
            titleView.setText(title);
        }
        TextView messageView = (TextView) dialog.findViewById(R.id.message);
        messageView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        // Html.fromHtml parses the message, so markup in it is shown as styling.
        messageView.setText(Html.fromHtml(message));
        Button button = (Button) dialog.findViewById(R.id.okBtn);
        button.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the listener runs, and the listener field is read only
                // at click time.
                dialog.dismiss();
                if(listener != null) {
                    listener.onOk(requestCode, extra);
                }
            }
        });
        // Zero means no resource id, so setText(int) is skipped and the default label stays.
        if (buttonText != 0) {
            button.setText(buttonText);
        }
        dialog.show();
    }
    
    public interface SingleOptionListener{
        void onOk(int requestCode, String extra);
    }
}
