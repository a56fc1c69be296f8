/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. A repository that talks through a RestAdapter and
 * adds its routes to the adapter's contract.
 */
package com.strongloop.android.loopback;

import android.content.Context;

import com.strongloop.android.remoting.Repository;
import com.strongloop.android.remoting.VirtualObject;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;

public class RestRepository<T extends VirtualObject> extends Repository<T> {

    public RestRepository(String className, Class<T> objectClass) {
        super(className, objectClass);
    }

    public RestContract createContract() {
        return new RestContract();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        ((RestAdapter) adapter).getContract().addItemsFromContract(createContract());
    }

    public RestAdapter getRestAdapter() {
        return (RestAdapter) getAdapter();
    }

    protected Context getApplicationContext() {
        return getRestAdapter().getApplicationContext();
    }
}
