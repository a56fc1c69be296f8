/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Parses login replies into access tokens.
 */
package com.strongloop.android.loopback;

public class AccessTokenRepository extends ModelRepository<AccessToken> {

    public AccessTokenRepository() {
        super("accessToken", AccessToken.class);
    }
}
