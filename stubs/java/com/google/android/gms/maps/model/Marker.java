/*
 * Stand-in for com.google.android.gms.maps.model.Marker: a marker kept by the stand-in
 * GoogleMap, with its position, title and whether its info window is shown, for a run to read
 * back.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final List<Marker> map;
    private boolean infoWindowShown;

    /**
     * A marker made from the options and added to map, the list of markers of the map it is on.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position is specified");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.map = map;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Shows the marker's info window (its title), closing any other marker's on the same map, as
     * a map shows one info window at a time. A removed marker has none.
     */
    public void showInfoWindow() {
        if (map.contains(this)) {
            for (Marker other : map) {
                other.infoWindowShown = false;
            }
            infoWindowShown = true;
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
