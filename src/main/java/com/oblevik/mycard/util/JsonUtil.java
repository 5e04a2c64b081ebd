package com.oblevik.mycard.util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    private JsonUtil() {}

    /**
     * A new object holding only those of the keys that the body has.
     */
    public static JSONObject pick(JSONObject body, List<String> keys) throws JSONException {
        JSONObject picked = new JSONObject();
        // Keys the body lacks are skipped, not added as null.
        for (String key : keys)
            if (body.has(key))
                picked.put(key, body.get(key));
        return picked;
    }
}
