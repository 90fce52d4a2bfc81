/*
 * Receives push messages and, when a message carries no data payload, posts its notification title
 * and body as a local notification. showNotification does the posting: on Android 8.0 and later it
 * first registers a channel with sound, lights and vibration, then builds and posts the
 * notification under a random id.
 */
package com.veldevik.veldevik.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.veldevik.veldevik.R;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //No data payload: show the notification part
        if (remoteMessage.getData().isEmpty()){
            // This path reads the title and body from the notification part, so it relies on
            // getNotification returning a non-null object for messages without data.
            showNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }

        //Check if there is data from backend
        if (remoteMessage.getData().size() > 0){
            remoteMessage.getData();
        }

    }

    private void showNotification(String title,String body){
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The same channel id is used to create the channel and to build the notification, so both
        // must stay equal; re-creating a channel that already exists keeps the user's settings for
        // it.
        final  String channelId="com.veldevik.veldevik.activities.test";
        // Each call draws a new random id, which may be negative, so a new notification usually
        // appears alongside earlier ones instead of replacing them.
        final int notificationId= new Random().nextInt();

        // Notification channels exist only from API 26, so below that level the channel id is
        // ignored and the builder's own sound setting applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel =  new NotificationChannel(channelId,"Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Veldevik");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The array alternates off and on times in milliseconds: start immediately, vibrate
            // 1000, pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0,1000,500,1000});
            notificationChannel.setSound(uri,new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        // setAutoCancel removes the notification when the user taps it.
        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.baseline_credit_card_white_24)
                .setContentTitle(title)
                .setContentText(body)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentInfo("Veldevik")
                .setSound(uri);

        notificationManager.notify(notificationId,builder.build());

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
