/*
 * Stand-in for com.google.android.gms.location.LocationRequest: how often the stand-in
 * FusedLocationApi should pass on positions. The stand-in always listens to both the GPS and the
 * network provider of Android's LocationManager, so the priority does not narrow the providers.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private static final long DEFAULT_INTERVAL = 60L * 60L * 1000L;

    private long interval = DEFAULT_INTERVAL;
    private long fastestInterval = DEFAULT_INTERVAL / 6;
    private boolean fastestIntervalSet;

    public LocationRequest() {
    }

    /**
     * Until setFastestInterval is called, the fastest interval follows as a sixth of this one.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        if (!fastestIntervalSet) {
            fastestInterval = interval / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        fastestIntervalSet = true;
        fastestInterval = millis;
        return this;
    }

    /**
     * Kept for the signature: both providers are used whatever the priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * The shortest time between two updates, as given to LocationManager.
     */
    public long getFastestInterval() {
        return Math.min(fastestInterval, interval);
    }
}
