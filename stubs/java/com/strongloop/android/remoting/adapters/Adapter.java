/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. The way remote methods are called, and the callbacks
 * that receive their replies.
 */
package com.strongloop.android.remoting.adapters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public abstract class Adapter {

    public interface Callback {
        void onSuccess(String response);

        void onError(Throwable t);
    }

    public abstract static class JsonObjectCallback implements Callback {
        public abstract void onSuccess(JSONObject response);

        @Override
        public void onSuccess(String response) {
            try {
                onSuccess(response == null || response.isEmpty() ? null : new JSONObject(response));
            } catch (JSONException e) {
                onError(e);
            }
        }
    }

    public abstract static class JsonArrayCallback implements Callback {
        public abstract void onSuccess(JSONArray response);

        @Override
        public void onSuccess(String response) {
            try {
                onSuccess(new JSONArray(response));
            } catch (JSONException e) {
                onError(e);
            }
        }
    }

    public abstract void invokeStaticMethod(String method, Map<String, ?> parameters, Callback callback);

    public abstract void invokeInstanceMethod(String method, Map<String, ?> constructorParameters,
                                              Map<String, ?> parameters, Callback callback);
}
