package com.pelmemex.timbrit.events;

import com.pelmemex.timbrit.models.Request;

/**
 * Posted when a request has been sent to professionals, so the home shows the user's requests.
 */
public class RequestEvent {

    private Request request;

    public RequestEvent(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
