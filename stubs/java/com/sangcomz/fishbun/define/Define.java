/*
 * Part of the FishBun stand-in: the request code with which the picker is opened and the result
 * extra under which the picked image URIs come back.
 */
package com.sangcomz.fishbun.define;

public class Define {

    public static final int ALBUM_REQUEST_CODE = 27;

    public static final String INTENT_PATH = "intent_path";
}
