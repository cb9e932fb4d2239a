/*
 * Shows a sync-error dialog with sign-in-again and not-now buttons plus an optional disconnect
 * button. Each button logs an analytics event, closes the dialog and calls the matching listener
 * method with the request code and extra string from show. The title is set as given, with no
 * hiding for an empty value, and the message is parsed as HTML.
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

public class SyncErrorDialog {
    private Context context;
    private SyncErrorListener listener;

    public SyncErrorDialog(Context context) {
        this.context = context;
    }

    public void setListener(SyncErrorListener listener) {
        this.listener = listener;
    }

    /**
     * showDisconnect decides whether the disconnect button and its supporting view appear; when
     * false, no click handler is attached to that button. extra may be null and reaches the
     * listener unchanged.
     */
    public void show(final int requestCode, String title, String message, boolean showDisconnect, final String extra) {
        final Dialog dialog = new Dialog(context,android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.popup_partner_sync);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle(null);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        titleView.setText(title);
        TextView messageView = (TextView) dialog.findViewById(R.id.message);
        messageView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        // Html.fromHtml parses the message, so markup tags in it render as styling.
        messageView.setText(Html.fromHtml(message));
        Button signInAgain = (Button) dialog.findViewById(R.id.signInAgain);
        signInAgain.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        signInAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent before the dialog closes and the listener runs, so
                // it is logged even when no listener is set.
                AnalyticsProxy.sendEventWithProperties(context, "AppConn", "SyncError > SignInAgain", "WebBrowser");
                dialog.dismiss();
                if(listener != null) {
                    listener.onSignInAgain(requestCode, extra);
                }
            }
        });

        Button notNow = (Button) dialog.findViewById(R.id.notNow);
        notNow.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged on every not-now click, before the dialog closes.
                AnalyticsProxy.sendEventWithProperties(context, "AppConn", "SyncError > NotNow", "App");
                dialog.dismiss();
                if(listener != null) {
                    listener.onNotNow(requestCode, extra);
                }
            }
        });


        Button disconnect = (Button) dialog.findViewById(R.id.disconnect);
        // The supporting view is shown or hidden together with the button so that both appear or
        // vanish as a pair.
        View disconnectSupportingView = dialog.findViewById(R.id.diconnectSupportingView);
        if (showDisconnect) {
            disconnect.setVisibility(View.VISIBLE);
            disconnectSupportingView.setVisibility(View.VISIBLE);
            disconnect.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
            disconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged before dismissing, in the same order as the other two buttons.
                    AnalyticsProxy.sendEventWithProperties(context, "AppConn", "SyncError > Disconnect", "DisconnectPopUp");
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDisconnect(requestCode, extra);
                    }
                }
            });
        } else {
            // GONE removes both views from the layout, not just from sight, so the remaining
            // buttons take up the space.
            disconnect.setVisibility(View.GONE);
            disconnectSupportingView.setVisibility(View.GONE);
        }

        dialog.show();
    }
    
    /**
     * onDisconnect can only be reached when show was called with showDisconnect true.
     */
    public interface SyncErrorListener{
        void onSignInAgain(int requestCode, String extra);
        void onDisconnect(int requestCode, String extra);
        void onNotNow(int requestCode, String extra);
    }
}
