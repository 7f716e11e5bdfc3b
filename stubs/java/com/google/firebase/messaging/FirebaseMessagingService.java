// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here): the system
// binds nothing to it; a message or a new token is handed to the two callbacks by whoever delivers it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
