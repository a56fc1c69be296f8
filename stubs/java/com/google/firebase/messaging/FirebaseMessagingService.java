/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService. Google's push service
 * can't be reached from here, so nothing delivers messages by itself: a run creates the service
 * and calls onMessageReceived with a RemoteMessage it built (or onNewToken with a token).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
