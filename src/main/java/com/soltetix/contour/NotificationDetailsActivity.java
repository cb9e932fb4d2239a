/*
 * Shows a notification's title and message, read from intent extras, and refreshes them when a new
 * intent arrives. It also keeps static fields with the latest instance and whether the screen is
 * showing.
 */
package com.soltetix.contour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationDetailsActivity extends Activity {
    public static NotificationDetailsActivity instance;
    public static Boolean isVisible = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_details);
        instance = this;
        // Runs after setContentView so the text views exist, and reuses the new-intent path for
        // the launch intent.
        onNewIntent(getIntent());

        ImageView closeView = findViewById(R.id.close);
        closeView.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Both extras must be present; otherwise the previously shown text is left as it is.
        if(extras != null && extras.containsKey("NotificationTitle") && extras.containsKey("NotificationMessage")) {
            String title = extras.getString("NotificationTitle");
            String message = extras.getString("NotificationMessage");
            ((TextView) findViewById(R.id.text_notification_title)).setText(title);
            TextView text_notification_message = findViewById(R.id.text_notification_message);
            text_notification_message.setText(message);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // isVisible turns true in onStart and onResume and false in onPause and onStop, so it is
        // already false while paused, before the activity stops.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }
}
