/*
 * Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and Google's
 * servers and cannot run here. Whoever delivers a token or a message calls these members.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
