/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Turns a JSON array reply into typed objects.
 */
package com.strongloop.android.loopback.callbacks;

import com.strongloop.android.remoting.Repository;
import com.strongloop.android.remoting.VirtualObject;
import com.strongloop.android.remoting.adapters.Adapter;

import org.json.JSONArray;

public class JsonArrayParser<T extends VirtualObject> extends Adapter.JsonArrayCallback {

    private final Repository<T> repository;
    private final ListCallback<T> callback;

    public JsonArrayParser(Repository<T> repository, ListCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONArray response) {
        callback.onSuccess(repository.fromJsonList(response.toString()));
    }

    @Override
    public void onError(Throwable t) {
        callback.onError(t);
    }
}
