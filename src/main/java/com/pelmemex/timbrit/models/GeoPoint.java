/*
 * Latitude and longitude model that converts to and from the Maps LatLng type and serializes
 * through LoopBack's shared Gson.
 */
package com.pelmemex.timbrit.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.remoting.JsonUtil;

public class GeoPoint extends Model {
    private Double lat;
    private Double lng;

    /**
     * Both coordinates must be non-null, because they are unboxed into the LatLng constructor.
     */
    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }

    public static GeoPoint build(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    /**
     * The no-argument form starts at 0.0, 0.0, not null.
     */
    public GeoPoint() {
        this.lat = 0.0;
        this.lng = 0.0;
    }
    public GeoPoint(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public static GeoPoint build(Double lat, Double lng) {
        return new GeoPoint(lat, lng);
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }


    public String toJson() {
        Gson gson = JsonUtil.getGson();
        return gson.toJson(this);
    }

    public static GeoPoint fromJson(String json) {
        Gson gson = JsonUtil.getGson();
        return gson.fromJson(json, GeoPoint.class);
    }


}
