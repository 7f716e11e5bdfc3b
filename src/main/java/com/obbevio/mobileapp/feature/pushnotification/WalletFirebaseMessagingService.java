/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message that has a sender becomes one
 * system notification, and each new registration token is stored. onMessageReceived takes the
 * title and body from the message's notification part and falls back to the app label for a
 * missing or blank title. It hands them to showNotification, which makes sure the channel exists,
 * builds the notification and posts it under an id taken from the clock. onNewToken reads one
 * manifest meta-data value into the shared EnvironmentData singleton, then stores the token there
 * as well.
 */
package com.obbevio.mobileapp.feature.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import md.classic.at.blackville.R;

public class WalletFirebaseMessagingService extends FirebaseMessagingService  {

    /**
     * Posts one notification on the default channel, and tapping it opens MainActivity. message
     * is null when the message carried no notification body.
     */
    private void showNotification(String title, String message) {
        Intent resultIntent;
        String channelId = getString(R.string.notification_default_channel_id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, and there a notification needs a created channel to
        // appear, so the channel is created on every call before posting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // Sound is not in the defaults because it is set below from the default notification
        // ringtone; a null message gives a notification with only a title.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(message)
                .setContentTitle(title)
                .setTicker(message)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        // The big-text style lets a long body expand beyond the single collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title);
        builder.setStyle(bigTextStyle);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(defaultSoundUri);
        // CLEAR_TOP reuses a running MainActivity and drops the activities above it, instead of
        // stacking another copy. Each notification's id is its request code, so each one-shot
        // intent is its own.
        resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int notificationId = generateNotificationId();
        // FLAG_IMMUTABLE stops whoever fires the PendingIntent from filling in the intent, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
                resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);
        notificationManager.notify(notificationId, builder.build());

    }

    /**
     * Takes the last five digits of the current epoch milliseconds, so ids run from 0 to 99999 and
     * repeat every 100,000 ms; for example a time ending in 00042 gives 42, because
     * Integer.valueOf drops the leading zeros.
     */
    private int generateNotificationId()
    {
        String dateString = String.valueOf(new Date().getTime());
        return Integer.valueOf(dateString.substring(dateString.length()-5));
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        if (from != null) {
            Log.d("WalletFirebaseMessagingService", "Received push message from: " + from);
        }

        Log.d("WalletFirebaseMessagingService", "Received push message data: " + remoteMessage.getData());

        // A message with no sender is only logged and posts no notification.
        if (from != null ) {
            Log.d("WalletFirebaseMessagingService", "from: " + from);
            Log.d("WalletFirebaseMessagingService", "data: " + remoteMessage.getData());

            String title = null;
            String body = null;
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                title = notification.getTitle();
                body = notification.getBody();
            }

            // Fall back to the application label when no title was sent
            if (title==null || title.trim().equals("")) {
                PackageManager pm = getPackageManager();
                ApplicationInfo ai = getApplicationContext().getApplicationInfo();
                title = pm.getApplicationLabel(ai).toString();
            }

            Log.d("WalletFirebaseMessagingService", "title: " + title);
            Log.d("WalletFirebaseMessagingService", "body: " + body);

            showNotification(title, body);
        }
    }



    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        try {
            PackageManager pm = WalletFirebaseMessagingService.this.getPackageManager();
            ApplicationInfo applicationInformation;
            // GET_META_DATA is needed here, because without it ApplicationInfo.metaData is null.
            applicationInformation = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInformation != null) {
                Bundle bundle = applicationInformation.metaData;
                if(bundle != null) {
                    // The value is passed to setPendingUrl as it stands; if the key is absent,
                    // getString gives null.
                    EnvironmentData.getInstance().setPendingUrl((bundle.getString("seitc.fcm.sender.id")));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the meta-data step is skipped, but the token is still
            // stored below.
            e.printStackTrace();
        }

        EnvironmentData.getInstance().setCacheKey(s);
    }
}
