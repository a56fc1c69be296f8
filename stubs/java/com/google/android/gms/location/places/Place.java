/*
 * Stand-in for com.google.android.gms.location.places.Place: a place from the stand-in's list
 * of known places (see Places), with its id, name, address and coordinates.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
