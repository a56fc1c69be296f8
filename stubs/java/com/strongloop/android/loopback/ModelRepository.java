/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. The REST routes of a LoopBack model under
 * "/<plural of its name>", and the queries on them.
 */
package com.strongloop.android.loopback;

import com.strongloop.android.loopback.callbacks.JsonArrayParser;
import com.strongloop.android.loopback.callbacks.JsonObjectParser;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.remoting.VirtualObject;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import org.atteo.evo.inflector.English;

import java.util.Collections;
import java.util.Map;

public class ModelRepository<T extends VirtualObject> extends RestRepository<T> {

    public ModelRepository(String className) {
        this(className, null);
    }

    public ModelRepository(String className, Class<T> objectClass) {
        super(className, objectClass);
    }

    public String getNameForRestUrl() {
        return English.plural(getClassName());
    }

    /**
     * Only these five routes are registered, while the LoopBack SDK also maps prototype.remove to
     * DELETE on base/:id, so no remove route exists in this contract.
     */
    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String base = "/" + getNameForRestUrl();
        String name = getClassName();
        contract.addItem(new RestContractItem(base, "POST"), name + ".create");
        contract.addItem(new RestContractItem(base + "/:id", "PUT"), name + ".prototype.save");
        contract.addItem(new RestContractItem(base + "/:id", "GET"), name + ".findById");
        contract.addItem(new RestContractItem(base + "/findOne", "GET"), name + ".findOne");
        contract.addItem(new RestContractItem(base, "GET"), name + ".all");
        return contract;
    }

    public void find(Map<String, ?> filter, ListCallback<T> callback) {
        invokeStaticMethod("all", filter, new JsonArrayParser<>(this, callback));
    }

    public void findAll(ListCallback<T> callback) {
        find(null, callback);
    }

    public void findOne(Map<String, ?> filter, ObjectCallback<T> callback) {
        invokeStaticMethod("findOne", filter, new JsonObjectParser<>(this, callback));
    }

    public void findById(Object id, ObjectCallback<T> callback) {
        invokeStaticMethod("findById", Collections.singletonMap("id", id), new JsonObjectParser<>(this, callback));
    }
}
