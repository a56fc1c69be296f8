/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor: a marker icon. The stand-in
 * map draws no markers, so there is nothing in it.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
