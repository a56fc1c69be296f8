/*
 * Helper of the Places and geocoder stand-ins (no counterpart in the real libraries): the small
 * list of known places they search instead of Google's web services, read once from the
 * class-path file standin/places.json (stubs/resources), plus the text folding and distances
 * both need.
 */
package com.google.android.gms.location.places.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PlaceCatalog {

    public static final String RESOURCE = "standin/places.json";

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private static List<Entry> entries;

    private PlaceCatalog() {
    }

    /**
     * One known place.
     */
    public static final class Entry {
        public final String id;
        public final String name;
        public final String address;
        public final String locality;
        public final String adminArea1;
        public final String adminArea2;
        public final String postalCode;
        public final String country;
        public final String countryCode;
        public final double latitude;
        public final double longitude;

        Entry(JSONObject json) throws JSONException {
            id = json.getString("id");
            name = json.getString("name");
            address = json.getString("address");
            locality = text(json, "locality");
            adminArea1 = text(json, "adminArea1");
            adminArea2 = text(json, "adminArea2");
            postalCode = text(json, "postalCode");
            country = text(json, "country");
            countryCode = text(json, "countryCode");
            latitude = json.getDouble("lat");
            longitude = json.getDouble("lng");
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key, null);
        }

        public double distanceTo(double latitude, double longitude) {
            return distanceMeters(this.latitude, this.longitude, latitude, longitude);
        }
    }

    /**
     * Every known place, in the file's order.
     */
    public static synchronized List<Entry> all() {
        if (entries == null) {
            entries = Collections.unmodifiableList(load());
        }
        return entries;
    }

    public static Entry byId(String id) {
        for (Entry entry : all()) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The places sorted by distance from the point, nearest first.
     */
    public static List<Entry> nearest(List<Entry> places, final double latitude,
                                      final double longitude) {
        List<Entry> sorted = new ArrayList<>(places);
        Collections.sort(sorted, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Double.compare(a.distanceTo(latitude, longitude),
                        b.distanceTo(latitude, longitude));
            }
        });
        return sorted;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * Lower case without accents, character by character, so that an index in the folded text is
     * the same index in the original ("Colón" gives "colon").
     */
    public static String fold(CharSequence text) {
        StringBuilder folded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String plain = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
            folded.append(plain.length() == 1 ? plain.charAt(0) : Character.toLowerCase(c));
        }
        return folded.toString();
    }

    /**
     * The words of a query, folded; empty for a blank query.
     */
    public static List<String> queryWords(String query) {
        List<String> words = new ArrayList<>();
        if (query != null) {
            for (String word : fold(query).split("[\\s,]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    private static List<Entry> load() {
        InputStream in = PlaceCatalog.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException("missing class-path resource " + RESOURCE);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            List<Entry> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new Entry(array.getJSONObject(i)));
            }
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
