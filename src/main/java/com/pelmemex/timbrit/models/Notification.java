/*
 * Reaches the server's notification model, which has no fields of its own on the device, to mark
 * an object's unread counters as read through a custom POST route.
 */
package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.Model;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;

/**
 * Unread counters kept by the server; reading an object clears them.
 */
public class Notification extends Model {

    public static class Repository extends BaseRepository<Notification> {
        public Repository() {
            super("notification", Notification.class);
        }

        /**
         * Marks everything about objectId as read for userId. Nobody waits for the answer.
         */
        public void read(String userId, String objectId) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userId", userId);
            params.put("objectId", objectId);
            // The name read must match the contract entry added in createContract, which maps it
            // to POST on the model's read path; both callback branches are empty, so the outcome
            // is discarded.
            invokeStaticMethod("read", params, new Adapter.Callback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            // Added to the inherited contract rather than replacing it, so the standard routes
            // stay available.
            contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/read", "POST"), getClassName() + ".read");
            return contract;
        }
    }
}
