/*
 * Logs named events to Firebase Analytics. Each public method forwards to track with a fixed event
 * name. track adds the user's id as a "userId" string parameter when one is known.
 */
package com.pelmemex.timbrit.services;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelmemex.timbrit.models.User;

/**
 * Analytics events of the app's main steps, tagged with the account that took them.
 */
public class EventService {

    private static void track(Context context, String event, User user) {
        Bundle params = new Bundle();
        // A null user, or a user without an id, still logs the event, just with an empty bundle.
        if (user != null && user.getId() != null) {
            // The id is converted with toString because the parameter is stored as a string.
            params.putString("userId", user.getId().toString());
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void trackRegisterUser(Context context, User user) {
        track(context, "registerUser", user);
    }

    public static void trackRegisterProfessional(Context context, User user) {
        track(context, "registerProfessional", user);
    }

    public static void trackTimbrar(Context context, User user) {
        track(context, "timbrar", user);
    }

    public static void trackTimbrarTodos(Context context, User user) {
        track(context, "timbrarTodos", user);
    }

    public static void trackChat(Context context, User user) {
        track(context, "chat", user);
    }
}
