/*
 * Stand-in for com.doctoror.geocoder.GeocoderException: thrown by the stand-in Geocoder when it
 * cannot answer (its list of places could not be read).
 */
package com.doctoror.geocoder;

public class GeocoderException extends Exception {

    public GeocoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
