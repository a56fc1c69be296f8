/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Sends remote method calls as REST requests through
 * android-async-http. Path parameters (":id") are filled from the parameters; GET sends the rest
 * as query parameters (maps and lists as JSON), POST and PUT as a JSON body. A failed call reaches
 * the callback as the client's HttpResponseException, which carries the status code.
 */
package com.strongloop.android.remoting.adapters;

import android.content.Context;

import com.google.gson.JsonElement;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.strongloop.android.remoting.JsonUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

public class RestAdapter extends Adapter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Context context;
    private final String url;
    private final AsyncHttpClient client = new AsyncHttpClient();
    private RestContract contract = new RestContract();

    public RestAdapter(Context context, String url) {
        this.context = context;
        this.url = url;
        client.addHeader("Accept", "application/json");
    }

    public Context getApplicationContext() {
        return context;
    }

    protected AsyncHttpClient getClient() {
        return client;
    }

    public RestContract getContract() {
        return contract;
    }

    public void setContract(RestContract contract) {
        this.contract = contract;
    }

    @Override
    public void invokeStaticMethod(String method, Map<String, ?> parameters, Callback callback) {
        request(method, parameters, callback);
    }

    @Override
    public void invokeInstanceMethod(String method, Map<String, ?> constructorParameters,
                                     Map<String, ?> parameters, Callback callback) {
        Map<String, Object> all = new HashMap<>();
        if (parameters != null) {
            all.putAll(parameters);
        }
        if (constructorParameters != null) {
            all.putAll(constructorParameters);
        }
        request(method, all, callback);
    }

    private void request(String method, Map<String, ?> parameters, final Callback callback) {
        Map<String, Object> rest = new HashMap<>();
        if (parameters != null) {
            rest.putAll(parameters);
        }
        String path = contract.getPatternForMethod(method);
        for (String key : new ArrayList<>(rest.keySet())) {
            if (path.contains(":" + key)) {
                path = path.replace(":" + key, String.valueOf(rest.remove(key)));
            }
        }
        String verb = contract.getVerbForMethod(method);
        String fullUrl = url + path;

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.onSuccess(responseBody != null ? new String(responseBody, UTF8) : null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.onError(error);
            }
        };

        if ("GET".equals(verb) || "DELETE".equals(verb)) {
            RequestParams query = new RequestParams();
            for (Map.Entry<String, Object> entry : rest.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    query.put(entry.getKey(), value instanceof String ? (String) value : JsonUtil.getGson().toJson(value));
                }
            }
            if ("GET".equals(verb)) {
                client.get(context, fullUrl, query, handler);
            } else {
                client.delete(context, fullUrl, null, query, handler);
            }
        } else {
            JsonElement body = JsonUtil.getGson().toJsonTree(rest);
            StringEntity entity = new StringEntity(body.toString(), UTF8);
            if ("PUT".equals(verb)) {
                client.put(context, fullUrl, entity, "application/json", handler);
            } else {
                client.post(context, fullUrl, entity, "application/json", handler);
            }
        }
    }
}
