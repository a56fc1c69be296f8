/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi. There is no fused
 * location provider without Google Play services: the stand-in (LocationServices.FusedLocationApi)
 * answers from Android's own LocationManager, using its GPS and network providers.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                 LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
