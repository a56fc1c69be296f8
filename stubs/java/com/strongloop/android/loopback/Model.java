/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. A persisted object with an id; save() creates it, or
 * updates it once it has an id.
 */
package com.strongloop.android.loopback;

import com.google.gson.JsonElement;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.VirtualObject;
import com.strongloop.android.remoting.adapters.Adapter;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Model extends VirtualObject {

    private Object id;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * The fields that are not null, as the body of a create or update.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : JsonUtil.getGson().toJsonTree(this).getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    public void save(final VoidCallback callback) {
        Adapter.JsonObjectCallback reply = new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null && response.has("id")) {
                    setId(response.opt("id"));
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        };
        if (id == null) {
            getRepository().invokeStaticMethod("create", toMap(), reply);
        } else {
            invokeMethod("save", toMap(), reply);
        }
    }
}
