/*
 * Country model with ISO, name, domain, code and a GeoPoint, plus helpers around the country held
 * by the LoopbackClient singleton. findCurrentCountry loads all countries, matches one against the
 * device locale and stores it with updateCountry. getCurrent and isColombia then read that stored
 * value.
 */
package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import java.util.List;
import java.util.Locale;

public class Country extends Model {
    private String iso;
    private String name;
    private String domain;
    private String code;
    private GeoPoint geopoint;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public GeoPoint getGeopoint() {
        return geopoint;
    }

    public void setGeopoint(GeoPoint geopoint) {
        this.geopoint = geopoint;
    }

    public static Country getCurrent() {
        return LoopbackClient.getInstance().getCountry();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Repository extends BaseRepository<Country> {

        public Repository() {
            super("country", Country.class);
        }

        public static Repository newInstance() {
            return new Repository();
        }
    }

    /**
     * True only when a current country exists and its code is exactly "co"; with none stored it
     * returns false.
     */
    public static Boolean isColombia() {
        Country current = Country.getCurrent();
        if (current != null && "co".equals(current.getCode()))
            return true;
        return false;

    }

    /**
     * Compares each country's iso with the default Locale string, hyphens turned to underscores,
     * so a locale es_CO matches iso es_CO; if several match, the last one wins. A match is stored
     * and sent to callback; with no match the full list goes to countryListCallback. Load errors
     * reach only callback.
     */
    public static void findCurrentCountry(final ObjectCallback<Country> callback, final ListCallback<Country> countryListCallback) {
        LoopbackClient.getInstance().getModels().getCountryRepository().findAll(new ListCallback<Country>() {
            @Override
            public void onSuccess(List<Country> countries) {

                String countryCode = Locale.getDefault().toString();
                if (countryCode != null) {
                    countryCode = countryCode.replace('-', '_');
                }
                Country selectedCountry = null;
                for (Country country : countries) {
                    if (country.getIso().equals(countryCode))
                        selectedCountry = country;
                }
                if (selectedCountry != null) {
                    LoopbackClient.getInstance().updateCountry(selectedCountry);
                    callback.onSuccess(selectedCountry);
                } else {
                    countryListCallback.onSuccess(countries);
                }
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
