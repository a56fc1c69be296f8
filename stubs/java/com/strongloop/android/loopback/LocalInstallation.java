/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. This device's record in the server's installations,
 * created once and updated afterwards (its id is kept in shared preferences).
 */
package com.strongloop.android.loopback;

import android.content.Context;

import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.util.TimeZone;

import cz.msebera.android.httpclient.client.HttpResponseException;

public class LocalInstallation extends Model {

    private static final String PROPERTY_ID = "installationId";

    private String appId;
    private String appVersion;
    private String userId;
    private String deviceToken;
    private String deviceType = "android";
    private String[] subscriptions;
    private String timeZone = TimeZone.getDefault().getID();
    private String status = "Active";

    private final transient RestAdapter adapter;

    public LocalInstallation(Context context, RestAdapter adapter) {
        this.adapter = adapter;
        setRepository(adapter.createRepository("installation"));
        setId(adapter.preferences().getString(PROPERTY_ID, null));
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = null;
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * An installation the server no longer has (404) is created again.
     */
    @Override
    public void save(final VoidCallback callback) {
        super.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                adapter.preferences().edit().putString(PROPERTY_ID, getId().toString()).apply();
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                if (getId() != null && t instanceof HttpResponseException
                        && ((HttpResponseException) t).getStatusCode() == 404) {
                    setId(null);
                    save(callback);
                } else {
                    callback.onError(t);
                }
            }
        });
    }
}
