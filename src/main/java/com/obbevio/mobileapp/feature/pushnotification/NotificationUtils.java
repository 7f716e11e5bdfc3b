package com.obbevio.mobileapp.feature.pushnotification;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * Whether the user lets the app post notifications. The public check answers on every API
     * level, where the hidden app-op fields are not reachable by reflection.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
