/*
 * Event object that carries a User, set once through its constructor.
 */
package com.pelmemex.timbrit.events;

import com.pelmemex.timbrit.models.User;

public class LoginUserEvent
{

    private User user;

    public LoginUserEvent(User user)
    {
        this.user = user;
    }
}
