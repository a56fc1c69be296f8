/*
 * Stand-in for com.google.android.gms.location.LocationListener: receives the positions the
 * stand-in FusedLocationApi forwards from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
