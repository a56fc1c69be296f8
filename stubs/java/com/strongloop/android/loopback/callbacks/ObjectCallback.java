/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Receives one object.
 */
package com.strongloop.android.loopback.callbacks;

import com.strongloop.android.remoting.VirtualObject;

public interface ObjectCallback<T extends VirtualObject> {
    void onSuccess(T object);

    void onError(Throwable t);
}
