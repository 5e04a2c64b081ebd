/*
 * Holds a private static map, filled once at class load, from a messaging package name to a
 * string.
 */
package com.oblevik.mycard.receiver;

import java.util.HashMap;

public final class Messaging {

    private static final HashMap<String, String> MESSAGING_CLASSES = new HashMap<String, String>() {
        {
            put("com.android.messaging", "com.");
        }
    };
}
