package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.Model;

/**
 * The time of day the user wants the service, one of the backend's choices (for example "Por la mañana").
 */
public class Requesttime extends Model {

    private String name;
    private int order;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Repository extends BaseRepository<Requesttime> {
        public Repository() {
            super("requesttime", Requesttime.class);
        }
    }
}
