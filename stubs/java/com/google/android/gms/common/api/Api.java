/*
 * Stand-in for com.google.android.gms.common.api.Api: the token an app passes to
 * GoogleApiClient.Builder.addApi. Here it only carries the API's name.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
