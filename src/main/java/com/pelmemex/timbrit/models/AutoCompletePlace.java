package com.pelmemex.timbrit.models;

/**
 * One address suggestion of the location search: the place's id and its description.
 */
public class AutoCompletePlace {

    private String id;
    private CharSequence description;

    public AutoCompletePlace(String id, CharSequence description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public CharSequence getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
