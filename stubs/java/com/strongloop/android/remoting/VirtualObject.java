/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. An object that belongs to a remote class and calls
 * its methods through its repository.
 */
package com.strongloop.android.remoting;

import com.strongloop.android.remoting.adapters.Adapter;

import java.util.HashMap;
import java.util.Map;

public class VirtualObject {

    private transient Repository repository;

    public VirtualObject() {
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * Calls "<className>.prototype.<method>" with this object's id as the constructor parameter.
     */
    public void invokeMethod(String method, Map<String, ?> parameters, Adapter.Callback callback) {
        Map<String, Object> constructorParameters = new HashMap<>();
        if (this instanceof com.strongloop.android.loopback.Model) {
            constructorParameters.put("id", ((com.strongloop.android.loopback.Model) this).getId());
        }
        repository.getAdapter().invokeInstanceMethod(repository.getClassName() + ".prototype." + method,
                constructorParameters, parameters, callback);
    }
}
