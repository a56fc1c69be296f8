/*
 * Stand-in for com.google.android.gms.location.places.Places (the legacy Places API). Google's
 * Places web service can't be reached from here: GeoDataApi searches the small list of known
 * places in stubs/resources/standin/places.json instead.
 *
 * - getAutocompletePredictions: the places whose name or address contains every word of the
 *   query (case and accents ignored), at most 5, nearest the bounds' centre first (file order
 *   when bounds is null); only places in the filter's country, if one is set.
 * - getPlaceById: the known places with those ids (unknown ids are left out).
 *
 * The client must be non-null but need not be connected; the answer comes from await() or on
 * the main thread through setResultCallback.
 */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.location.places.internal.PlaceCatalog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Nothing goes over the network, and both calls only defer their work to LocalPendingResult. The
 * catalogue search therefore runs on the thread calling await(), or on the main thread when
 * setResultCallback is used. An exception thrown while it runs yields an empty buffer with the
 * error status rather than reaching the caller.
 */
public class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

    public static final GeoDataApi GeoDataApi = new LocalGeoDataApi();

    private static final int MAX_PREDICTIONS = 5;
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR = 13;

    private Places() {
    }

    private static final class LocalGeoDataApi implements GeoDataApi {

        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, final String query, final LatLngBounds bounds,
                final AutocompleteFilter filter) {
            checkClient(client);
            return new LocalPendingResult<>(new Callable<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer call() {
                    return new AutocompletePredictionBuffer(new Status(STATUS_SUCCESS),
                            predict(query, bounds, filter));
                }
            }, new AutocompletePredictionBuffer(new Status(STATUS_ERROR),
                    new ArrayList<AutocompletePrediction>()));
        }

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client,
                                                       final String... placeIds) {
            checkClient(client);
            return new LocalPendingResult<>(new Callable<PlaceBuffer>() {
                @Override
                public PlaceBuffer call() {
                    List<Place> found = new ArrayList<>();
                    for (String id : placeIds) {
                        PlaceCatalog.Entry entry = PlaceCatalog.byId(id);
                        if (entry != null) {
                            found.add(new KnownPlace(entry));
                        }
                    }
                    return new PlaceBuffer(new Status(STATUS_SUCCESS), found);
                }
            }, new PlaceBuffer(new Status(STATUS_ERROR), new ArrayList<Place>()));
        }

        private static void checkClient(GoogleApiClient client) {
            if (client == null) {
                throw new NullPointerException("GoogleApiClient parameter is required.");
            }
        }

        private static List<AutocompletePrediction> predict(String query, LatLngBounds bounds,
                                                            AutocompleteFilter filter) {
            List<String> words = PlaceCatalog.queryWords(query);
            List<PlaceCatalog.Entry> matches = new ArrayList<>();
            // A query that yields no words returns no predictions with a success status, before
            // the catalogue is scanned at all.
            if (words.isEmpty()) {
                return new ArrayList<>();
            }
            for (PlaceCatalog.Entry entry : PlaceCatalog.all()) {
                if (filter != null && filter.getCountry() != null
                        && !filter.getCountry().equalsIgnoreCase(entry.countryCode)) {
                    continue;
                }
                String text = PlaceCatalog.fold(entry.name + ", " + entry.address);
                boolean all = true;
                for (String word : words) {
                    if (!text.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    matches.add(entry);
                }
            }
            if (bounds != null) {
                LatLng centre = bounds.getCenter();
                matches = PlaceCatalog.nearest(matches, centre.latitude, centre.longitude);
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (PlaceCatalog.Entry entry : matches) {
                if (predictions.size() == MAX_PREDICTIONS) {
                    break;
                }
                predictions.add(new Prediction(entry, words));
            }
            return predictions;
        }
    }

    private static final class KnownPlace implements Place {

        private final PlaceCatalog.Entry entry;

        KnownPlace(PlaceCatalog.Entry entry) {
            this.entry = entry;
        }

        @Override
        public String getId() {
            return entry.id;
        }

        @Override
        public CharSequence getName() {
            return entry.name;
        }

        @Override
        public CharSequence getAddress() {
            return entry.address;
        }

        @Override
        public LatLng getLatLng() {
            return new LatLng(entry.latitude, entry.longitude);
        }

        @Override
        public String toString() {
            return "Place{" + entry.id + ", " + entry.name + "}";
        }
    }

    private static final class Prediction implements AutocompletePrediction {

        private final PlaceCatalog.Entry entry;
        private final List<String> words;

        Prediction(PlaceCatalog.Entry entry, List<String> words) {
            this.entry = entry;
            this.words = words;
        }

        @Override
        public String getPlaceId() {
            return entry.id;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return highlight(entry.name + ", " + entry.address, matchStyle);
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return highlight(entry.name, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return highlight(entry.address, matchStyle);
        }

        private CharSequence highlight(String text, CharacterStyle style) {
            if (style == null) {
                return text;
            }
            SpannableString styled = new SpannableString(text);
            String folded = PlaceCatalog.fold(text);
            for (String word : words) {
                int at = folded.indexOf(word);
                while (at >= 0) {
                    styled.setSpan(CharacterStyle.wrap(style), at, at + word.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    at = folded.indexOf(word, at + word.length());
                }
            }
            return styled;
        }

        @Override
        public String toString() {
            return "AutocompletePrediction{" + entry.id + ", " + entry.name + "}";
        }
    }
}
