/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService. Google's push service can't
 * be reached from here, so nothing refreshes the token by itself: the service calls
 * onTokenRefresh() each time it is started, and a run may also call it directly.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token may have changed; read it again with
     * FirebaseInstanceId.getInstance().getToken().
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
