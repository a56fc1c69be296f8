/*
 * Registers this device's Firebase token with the LoopBack backend as a LocalInstallation, and
 * detaches it from the user again. registerDevice builds an installation on the user repository's
 * RestAdapter with the shared appId, the single subscription "all", and the given user or
 * "anonymous". It then hands the installation to InstallationTask, which sets the token off the
 * main thread and saves from onPostExecute. disableDevice builds a similar installation with the
 * current token and the user "anonymous", and saves it directly.
 */
package com.pelmemex.timbrit.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.RestAdapter;
import com.strongloop.android.loopback.callbacks.VoidCallback;

public class InstallationService {

    /**
     * Sent as the installation's app id and also used as the log tag for save failures.
     */
    public static final String appId = "timbrit";

    public static void registerDevice(final Context context, String userId) {

        // Get the device token from Firebase
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Register the device
        RestAdapter adapter = LoopbackClient.getInstance().getModels().getUserRepository().getRestAdapter();

        final LocalInstallation installation = new LocalInstallation(context, adapter);
        installation.setAppId(appId);
        installation.setSubscriptions(new String[]{"all"});

        // A null userId, as passed when nobody is signed in, registers the device under
        // "anonymous".
        if (userId == null) {
            installation.setUserId("anonymous");
        } else {
            installation.setUserId(userId);
        }

        // The token is not set on the installation here; the task sets it before saving.
        new InstallationTask(installation, refreshedToken).execute();

    }

    public static void disableDevice(final Context context) {

        // Get the device token from Firebase
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Detach the device from the user
        RestAdapter adapter = LoopbackClient.getInstance().getModels().getUserRepository().getRestAdapter();
        LocalInstallation installation = new LocalInstallation(context, adapter);
        installation.setAppId(appId);
        installation.setDeviceToken(refreshedToken);
        // Overwriting the user with "anonymous" is what detaches the device; both save outcomes
        // are ignored.
        installation.setUserId("anonymous");
        installation.save(new VoidCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    // Async task to init installation
    public static final class InstallationTask extends AsyncTask<Void, Void, Exception> {

        private LocalInstallation installation;
        private String refreshedToken;

        public InstallationTask(LocalInstallation installation, String refreshedToken) {
            this.installation = installation;
            this.refreshedToken = refreshedToken;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Only sets the token and returns null, so onPostExecute skips its error branch and
            // saves.
            this.installation.setDeviceToken(refreshedToken);
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {

            if (error != null) {
                Log.e(appId, "GCM Registration failed.", error);
                return;
            }

            // Runs from onPostExecute on the main thread; a failed save is only logged under the
            // appId tag.
            this.installation.save(new VoidCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Throwable t) {
                    Log.e(appId, "Cannot save Installation", t);
                }
            });

        }
    }
}
