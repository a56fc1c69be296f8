/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib). There is no attribution service
 * here: the calls the app makes are only written to the log under the tag "AppsFlyer".
 */
package com.appsflyer;

import android.app.Activity;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the activity's launch data instead of sending it for deep link attribution.
     */
    public void sendDeepLinkData(Activity activity) {
        Log.i(TAG, "deep link data of " + activity.getClass().getName() + ": "
                + activity.getIntent().getData());
    }
}
