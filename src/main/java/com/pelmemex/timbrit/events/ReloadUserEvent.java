package com.pelmemex.timbrit.events;

import com.pelmemex.timbrit.models.User;

/**
 * Posted when the signed-in account changes or is reloaded; the user is null after a logout.
 */
public class ReloadUserEvent {

    private User user;

    public ReloadUserEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
