/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback: told when the stand-in map is
 * ready to use.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
