/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Receives a list of objects.
 */
package com.strongloop.android.loopback.callbacks;

import com.strongloop.android.remoting.VirtualObject;

import java.util.List;

public interface ListCallback<T extends VirtualObject> {
    void onSuccess(List<T> objects);

    void onError(Throwable t);
}
