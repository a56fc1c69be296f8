package com.pelmemex.timbrit.ui.components;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.AutoCompletePlace;

import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for an AutoCompleteTextView. The typed text is sent to Google Places
 * autocomplete, biased toward the area around the origin, and each prediction becomes an
 * AutoCompletePlace with the place's id and full text. Without a client no suggestions are shown.
 */
public class AutoCompleteAdapter extends ArrayAdapter<AutoCompletePlace> {

    /**
     * Half the side of the bias area around the origin, in degrees (about 11 km of latitude).
     */
    private static final double BOUNDS_DELTA = 0.1;

    private GoogleApiClient googleApiClient;
    private LatLng origin;

    private Filter filter = new Filter() {
        /**
         * Runs on the filter's background thread, so it waits for the answer of Places.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Read once: the activity may clear the client from the main thread meanwhile.
            GoogleApiClient client = googleApiClient;
            List<AutoCompletePlace> places = new ArrayList<>();
            if (constraint != null && client != null) {
                places = getPredictions(client, constraint.toString());
            }
            FilterResults results = new FilterResults();
            results.values = places;
            results.count = places.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            if (results.values != null) {
                addAll((List<AutoCompletePlace>) results.values);
            }
        }
    };

    /**
     * Each row is a list_item_autocomplete_place text view showing the place's description.
     */
    public AutoCompleteAdapter(Context context) {
        super(context, R.layout.list_item_autocomplete_place);
    }

    /**
     * null stops the filter from asking Places.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /**
     * Predictions near this point come first. Without an origin they are not biased.
     */
    public void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * An unsuccessful answer gives no places.
     */
    private List<AutoCompletePlace> getPredictions(GoogleApiClient client, String query) {
        List<AutoCompletePlace> places = new ArrayList<>();

        LatLngBounds bounds = null;
        if (origin != null) {
            bounds = new LatLngBounds(
                    new LatLng(origin.latitude - BOUNDS_DELTA, origin.longitude - BOUNDS_DELTA),
                    new LatLng(origin.latitude + BOUNDS_DELTA, origin.longitude + BOUNDS_DELTA));
        }

        PendingResult<AutocompletePredictionBuffer> result = Places.GeoDataApi
                .getAutocompletePredictions(client, query, bounds, null);
        AutocompletePredictionBuffer predictions = result.await();

        if (predictions.getStatus().isSuccess()) {
            for (int i = 0; i < predictions.getCount(); i++) {
                AutocompletePrediction prediction = predictions.get(i);
                places.add(new AutoCompletePlace(prediction.getPlaceId(), prediction.getFullText(null)));
            }
        }
        predictions.release();

        return places;
    }
}
