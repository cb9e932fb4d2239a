/*
 * Shows a two-button dialog from a fixed layout with an optional title and an HTML-rendered
 * message. Each button logs an analytics event, closes the dialog and passes the request code and
 * extra string to an optional listener. The listener field is read at click time, so setListener
 * still takes effect while the dialog is open.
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
import app.analytics.AnalyticsProxy;

public class DisconnectDialog {
    private Context context;
    private DisconnectListener listener;

    public DisconnectDialog(Context context) {
        this.context = context;
    }

    public void setListener(DisconnectListener listener) {
        this.listener = listener;
    }

    /**
     * okBtnText and cancelBtnText are string resource ids, and 0 keeps the label from the layout.
     * extra may be null and reaches the listener unchanged.
     */
    public void show(final int requestCode, String title, String message, int okBtnText, int cancelBtnText, final String extra) {
        final Dialog dialog = new Dialog(context,android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.popup_partner_dual_options);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle(null);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        // The null test comes first so equalsIgnoreCase is never called on null; a null or empty
        // title removes the title view from the layout.
        if (title == null || title.equalsIgnoreCase("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
            titleView.setText(title);
        }
        TextView messageView = (TextView) dialog.findViewById(R.id.message);
        messageView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        // Html.fromHtml parses the message, so markup tags in it appear as styling, not as literal
        // text.
        messageView.setText(Html.fromHtml(message));
        Button positiveButton = (Button) dialog.findViewById(R.id.positiveBtn);
        positiveButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button's event is sent only when extra is non-null, and extra is appended
                // to its last property, e.g. "x" gives "Launch > OpenContour > x".
                if (extra != null) {
                    AnalyticsProxy.sendEventWithProperties(context, "AppConn", "DisconnectPopUp > Cancel", "Launch > OpenContour > " + extra);
                }
                dialog.dismiss();
                if(listener != null) {
                    listener.onPositive(requestCode, extra);
                }
            }
        });
        // Zero is treated as no resource, because setText(int) would otherwise try to resolve it
        // as a string id.
        if (okBtnText != 0) {
            positiveButton.setText(okBtnText);
        }
        Button negativeButton = (Button) dialog.findViewById(R.id.negativeBtn);
        negativeButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the positive button, this event is sent on every click, whatever extra
                // holds.
                AnalyticsProxy.sendEventWithProperties(context, "AppConn", "DisconnectPopUp  > Disconnect", "AppConnections > Status");
                dialog.dismiss();
                if(listener != null) {
                    listener.onNegative(requestCode, extra);
                }
            }
        });
        // Same zero check as the positive label: the layout text stays when no resource id is
        // given.
        if (cancelBtnText != 0) {
            negativeButton.setText(cancelBtnText);
        }
        dialog.show();
    }
    
    public interface DisconnectListener{
        void onPositive(int requestCode, String extra);
        void onNegative(int requestCode, String extra);
    }
}
