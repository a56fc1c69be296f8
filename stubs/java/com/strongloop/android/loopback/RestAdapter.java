/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. The adapter of a LoopBack server: it creates the
 * repositories and keeps the access token in shared preferences, sending it as the raw
 * Authorization header.
 */
package com.strongloop.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;

public class RestAdapter extends com.strongloop.android.remoting.adapters.RestAdapter {

    public static final String SHARED_PREFERENCES_NAME = RestAdapter.class.getCanonicalName();
    private static final String PROPERTY_ACCESS_TOKEN = "accessToken";

    public RestAdapter(Context context, String url) {
        super(context, url);
        String accessToken = loadAccessToken();
        if (accessToken != null) {
            getClient().addHeader("Authorization", accessToken);
        }
    }

    public <U extends RestRepository> U createRepository(Class<U> repositoryClass) {
        try {
            U repository = repositoryClass.newInstance();
            repository.setAdapter(this);
            return repository;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ModelRepository<Model> createRepository(String name) {
        ModelRepository<Model> repository = new ModelRepository<>(name, Model.class);
        repository.setAdapter(this);
        return repository;
    }

    public void setAccessToken(String accessToken) {
        preferences().edit().putString(PROPERTY_ACCESS_TOKEN, accessToken).apply();
        getClient().removeHeader("Authorization");
        getClient().addHeader("Authorization", accessToken);
    }

    public void clearAccessToken() {
        preferences().edit().remove(PROPERTY_ACCESS_TOKEN).apply();
        getClient().removeHeader("Authorization");
    }

    public String loadAccessToken() {
        return preferences().getString(PROPERTY_ACCESS_TOKEN, null);
    }

    SharedPreferences preferences() {
        return getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
