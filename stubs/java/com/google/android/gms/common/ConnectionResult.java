/*
 * Stand-in for com.google.android.gms.common.ConnectionResult. The app only names it in
 * GoogleApiClient.OnConnectionFailedListener; the stand-in GoogleApiClient always connects, so
 * no connection result is ever created.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
