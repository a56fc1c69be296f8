/*
 * Stand-in for com.google.android.gms.location.LocationServices. Without Google Play services the
 * fused location API is replaced by one that reads Android's LocationManager:
 *
 * - getLastLocation gives the newer of the GPS and network providers' last known positions
 *   (provider renamed "fused"); like Play services it throws IllegalStateException while the
 *   client is not connected.
 * - requestLocationUpdates listens to the GPS and network providers on the main thread, at most
 *   once per the request's fastest interval each, and passes every position on to the listener
 *   while the client stays connected; a second request for the same listener replaces the first.
 * - removeLocationUpdates stops that.
 *
 * Both need ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, as with Play services (a
 * SecurityException otherwise).
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Unlike the real API, which calls a listener back on the looper of the thread that asked for
 * updates, this one always delivers through the main looper. The request's interval and priority
 * are not passed on: each provider gets the fastest interval as its minimum time and no minimum
 * distance.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new LocalFusedLocationApi();

    private LocationServices() {
    }

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    };

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NOT_CONNECTED = 17;

    private static final class LocalFusedLocationApi implements FusedLocationProviderApi {

        private final Map<LocationListener, Forwarder> forwarders = new IdentityHashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest == null ? null : fused(newest);
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                                                            LocationRequest request,
                                                            LocationListener listener) {
            if (!client.isConnected()) {
                return done(STATUS_NOT_CONNECTED);
            }
            LocationManager manager = locationManager(client);
            synchronized (forwarders) {
                Forwarder old = forwarders.remove(listener);
                if (old != null) {
                    old.manager.removeUpdates(old);
                }
                Forwarder forwarder = new Forwarder(client, manager, listener);
                forwarders.put(listener, forwarder);
                for (String provider : PROVIDERS) {
                    if (manager.getAllProviders().contains(provider)) {
                        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                                forwarder, Looper.getMainLooper());
                    }
                }
            }
            return done(STATUS_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                                                           LocationListener listener) {
            synchronized (forwarders) {
                Forwarder forwarder = forwarders.remove(listener);
                if (forwarder != null) {
                    forwarder.manager.removeUpdates(forwarder);
                }
            }
            return done(STATUS_SUCCESS);
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            Context context = client.getContext();
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                    Process.myUid()) != PackageManager.PERMISSION_GRANTED
                    && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or "
                        + "ACCESS_FINE_LOCATION permission to perform any location operations.");
            }
            return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        private static Location fused(Location location) {
            Location copy = new Location(location);
            copy.setProvider("fused");
            return copy;
        }

        private static PendingResult<Status> done(final int statusCode) {
            final Status status = new Status(statusCode);
            return new LocalPendingResult<>(new Callable<Status>() {
                @Override
                public Status call() {
                    return status;
                }
            }, status);
        }

        /**
         * Listens to LocationManager for one fused listener.
         */
        private final class Forwarder implements android.location.LocationListener {

            private final GoogleApiClient client;
            private final LocationManager manager;
            private final LocationListener listener;

            Forwarder(GoogleApiClient client, LocationManager manager, LocationListener listener) {
                this.client = client;
                this.manager = manager;
                this.listener = listener;
            }

            @Override
            public void onLocationChanged(Location location) {
                synchronized (forwarders) {
                    // This is a forwarder that was replaced or removed while a position was
                    // already queued for it, so it unregisters itself instead of delivering.
                    if (forwarders.get(listener) != this) {
                        manager.removeUpdates(this);
                        return;
                    }
                    // A disconnect is noticed only when the next position arrives. Until then the
                    // LocationManager registration stays in place, and that position is dropped
                    // rather than delivered.
                    if (!client.isConnected()) {
                        // Play services drops a client's requests when it disconnects.
                        forwarders.remove(listener);
                        manager.removeUpdates(this);
                        return;
                    }
                }
                listener.onLocationChanged(fused(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }
    }
}
