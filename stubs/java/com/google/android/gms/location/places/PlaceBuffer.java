/*
 * Stand-in for com.google.android.gms.location.places.PlaceBuffer: the places a getPlaceById
 * call found, with the call's status. release() empties it.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A copied list replaces the real DataHolder; iterator() walks a fresh copy that release() leaves
 * alone.
 */
public class PlaceBuffer implements Result, Iterable<Place> {

    private final Status status;
    private List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int position) {
        return places.get(position);
    }

    @Override
    public Iterator<Place> iterator() {
        return new ArrayList<>(places).iterator();
    }

    public void release() {
        places = new ArrayList<>();
    }
}
