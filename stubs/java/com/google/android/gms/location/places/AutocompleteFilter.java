/*
 * Stand-in for com.google.android.gms.location.places.AutocompleteFilter: narrows the stand-in
 * autocomplete to places in one country (ISO 3166 two-letter code). A null filter keeps all.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    String getCountry() {
        return country;
    }

    public static final class Builder {

        private String country;

        public Builder() {
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
