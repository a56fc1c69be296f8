package com.pelmemex.timbrit;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Keeps the application context for code that has none at hand, and sets up the libraries.
 */
public class TimbritApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Light.ttf")
                .build());
        FacebookSdk.sdkInitialize(this);
    }
}
