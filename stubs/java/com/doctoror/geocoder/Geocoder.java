/*
 * Stand-in for com.doctoror.geocoder.Geocoder, a client of Google's Geocoding web service, which
 * can't be reached from here. Reverse geocoding answers from the small list of known places in
 * stubs/resources/standin/places.json: the addresses of the places within 50 km of the point,
 * nearest first, at most maxResults; an empty list when none is that close (as the service's
 * ZERO_RESULTS). The locale and API key are not used.
 */
package com.doctoror.geocoder;

import android.content.Context;

import com.google.android.gms.location.places.internal.PlaceCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Geocoder {

    private static final double MAX_DISTANCE_METERS = 50000.0;

    public Geocoder(Context context, Locale locale, String apiKey) {
    }

    /**
     * With parseAddressComponents false, each Address has only its formatted address.
     */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults,
                                         boolean parseAddressComponents)
            throws GeocoderException {
        if (latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("latitude == " + latitude);
        }
        if (longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("longitude == " + longitude);
        }
        if (maxResults < 1) {
            throw new IllegalArgumentException("maxResults == " + maxResults);
        }
        List<PlaceCatalog.Entry> places;
        try {
            places = PlaceCatalog.nearest(PlaceCatalog.all(), latitude, longitude);
        } catch (IllegalStateException e) {
            throw new GeocoderException("no places to geocode from", e);
        }
        List<Address> addresses = new ArrayList<>();
        for (PlaceCatalog.Entry place : places) {
            if (addresses.size() == maxResults
                    || place.distanceTo(latitude, longitude) > MAX_DISTANCE_METERS) {
                break;
            }
            if (parseAddressComponents) {
                addresses.add(new Address(place.address, place.locality, place.adminArea1,
                        place.adminArea2, place.postalCode, place.country));
            } else {
                addresses.add(new Address(place.address, null, null, null, null, null));
            }
        }
        return addresses;
    }
}
