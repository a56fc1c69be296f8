/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. A login session; its id is the token.
 */
package com.strongloop.android.loopback;

public class AccessToken extends Model {

    private Object userId;

    public Object getUserId() {
        return userId;
    }
}
