/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. One route: a path pattern such as "/users/:id" and
 * its HTTP verb.
 */
package com.strongloop.android.remoting.adapters;

public class RestContractItem {

    private final String pattern;
    private final String verb;

    public RestContractItem(String pattern, String verb) {
        this.pattern = pattern;
        this.verb = verb;
    }

    public String getPattern() {
        return pattern;
    }

    public String getVerb() {
        return verb;
    }
}
