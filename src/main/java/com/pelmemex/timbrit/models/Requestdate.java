package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.Model;

/**
 * When the user wants the service done, one of the backend's choices (for example "Hoy").
 */
public class Requestdate extends Model {

    private String name;
    private int order;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Repository extends BaseRepository<Requestdate> {
        public Repository() {
            super("requestdate", Requestdate.class);
        }
    }
}
