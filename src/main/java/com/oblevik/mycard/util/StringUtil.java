/*
 * Text helpers for hex and Base64 encoding over UTF-8 bytes, and for joining and repeating
 * strings.
 */
package com.oblevik.mycard.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class StringUtil {

    private StringUtil() {}

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // Formatting a byte with %02x uses its unsigned value, so {0x0a, -1} gives 0aff.
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static String base64Encode(String text) {
        // NO_WRAP keeps the output free of line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String base64Decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Joins the parts with the separator; a null part is written as "null".
     */
    public static String join(String separator, Collection<String> parts) {
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        // The separator goes only between parts, so an empty collection gives an empty string and
        // one part gives that part alone.
        for (String part : parts) {
            if (!first)
                joined.append(separator);
            joined.append(part);
            first = false;
        }
        return joined.toString();
    }

    public static List<String> repeat(String text, int times) {
        // Copied into an ArrayList so the result can be changed; a negative count throws
        // IllegalArgumentException.
        return new ArrayList<>(Collections.nCopies(times, text));
    }
}
