/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Maps method names such as "user.login" to routes.
 */
package com.strongloop.android.remoting.adapters;

import java.util.HashMap;
import java.util.Map;

public class RestContract {

    private final Map<String, RestContractItem> items = new HashMap<>();

    public void addItem(RestContractItem item, String method) {
        items.put(method, item);
    }

    public void addItemsFromContract(RestContract contract) {
        items.putAll(contract.items);
    }

    /**
     * A method with no route falls back to "/<class>/<method>", sent with POST.
     */
    public String getPatternForMethod(String method) {
        RestContractItem item = items.get(method);
        return item != null ? item.getPattern() : "/" + method.replace('.', '/');
    }

    public String getVerbForMethod(String method) {
        RestContractItem item = items.get(method);
        return item != null ? item.getVerb() : "POST";
    }
}
