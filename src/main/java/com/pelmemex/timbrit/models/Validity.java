package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.Model;

/**
 * How long a budget stays valid: a name and its length in days.
 */
public class Validity extends Model {

    private String name;
    private int time;

    public String getName() {
        return name;
    }

    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Repository extends BaseRepository<Validity> {
        public Repository() {
            super("validity", Validity.class);
        }
    }
}
