/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePrediction: one place of the
 * stand-in autocomplete. The primary text is the place's name, the secondary text its address,
 * the full text both; a non-null style is applied to the parts that match the query, as Places
 * does.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
