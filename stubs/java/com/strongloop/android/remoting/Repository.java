/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. The client side of one remote class: it invokes the
 * class's static methods and turns JSON replies into typed objects with Gson.
 */
package com.strongloop.android.remoting;

import com.google.gson.reflect.TypeToken;
import com.strongloop.android.remoting.adapters.Adapter;

import java.util.List;
import java.util.Map;

public class Repository<T extends VirtualObject> {

    private final String className;
    private final Class<T> objectClass;
    private Adapter adapter;

    public Repository(String className) {
        this(className, null);
    }

    @SuppressWarnings("unchecked")
    public Repository(String className, Class<T> objectClass) {
        this.className = className;
        this.objectClass = objectClass != null ? objectClass : (Class<T>) VirtualObject.class;
    }

    public String getClassName() {
        return className;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void invokeStaticMethod(String method, Map<String, ?> parameters, Adapter.Callback callback) {
        adapter.invokeStaticMethod(className + "." + method, parameters, callback);
    }

    public T createObject(Map<String, ?> parameters) {
        return fromJson(JsonUtil.getGson().toJson(parameters));
    }

    /**
     * Parses one object of this repository's class and attaches it to this repository.
     */
    public T fromJson(String json) {
        T object = JsonUtil.getGson().fromJson(json, objectClass);
        if (object != null) {
            object.setRepository(this);
        }
        return object;
    }

    public List<T> fromJsonList(String json) {
        List<T> objects = JsonUtil.getGson().fromJson(json, TypeToken.getParameterized(List.class, objectClass).getType());
        for (T object : objects) {
            object.setRepository(this);
        }
        return objects;
    }

    /**
     * Serializes a model or a list of models; fields left null are left out.
     */
    public String toJson(Object object) {
        return JsonUtil.getGson().toJson(object);
    }
}
