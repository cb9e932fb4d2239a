/*
 * Receives Firebase Cloud Messaging messages and turns each data payload into a high-priority
 * notification whose tap opens MainActivity. The title, body, url, templateId and DetailId fields
 * are passed along as extras. createChannel must run first on API 26 and later, because the
 * builder posts to the channel id it registers. It also stores the context it gets in the static
 * appContext.
 */
package com.soltetix.contour;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;


public class FirebaseService extends FirebaseMessagingService {

    private NotificationManager notificationManager;
    private String logTag = "FirebaseService";

    static Context appContext;
    /**
     * Channels exist only from API 26 on. There, a notification built for an unregistered channel
     * id is not shown, so this id must match the one in showNotification.
     */
    public static void createChannel(Context context) {
        appContext = context;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("nh-demo-channel-id", "Notification Hubs Demo Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notification Hubs Demo Channel");
            notificationChannel.setShowBadge(true);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    private void showNotification(String title, String message, String url, String templateId, String DetailId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("NotificationTitle", title);
        intent.putExtra("NotificationMessage", message);
        intent.putExtra("NotificationURL", url);
        intent.putExtra("templateID", templateId);
        intent.putExtra("DetailId", DetailId);

        // If MainActivity is already on top, the intent goes to its existing instance instead of a
        // new one, and any activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Extras don't count when PendingIntents are matched, so request code 0 always yields the
        // same PendingIntent. FLAG_UPDATE_CURRENT then swaps in the newest message's extras.
        // FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "nh-demo-channel-id")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setAutoCancel(true)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

            notificationBuilder.setContentIntent(pendingIntent);


        // The fixed id 1 means each new notification replaces the one before it, so only the
        // latest message is ever listed.
        notificationManager.notify(1, notificationBuilder.build());
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(logTag, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());
            showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("url")
                    ,remoteMessage.getData().get("templateId"),remoteMessage.getData().get("DetailId") );

        }
    }

}
