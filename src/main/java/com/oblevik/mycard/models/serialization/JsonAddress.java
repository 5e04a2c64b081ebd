/*
 * Builds an Address from a JSON object or from a free-text comma-separated line; parseAddress maps
 * the text onto JSON keys and then reuses the JSONObject constructor.
 */
package com.oblevik.mycard.models.serialization;

import com.oblevik.mycard.models.Address;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAddress extends Address {

    public JsonAddress(String body) throws JSONException {
        this(new JSONObject(body));
    }

    /**
     * Only country is optional; getString throws JSONException when state, city, street or
     * postalCode is missing.
     */
    public JsonAddress(JSONObject body) throws JSONException {
        if(body.has("country"))
            this.country = body.getString("country");
        this.state = body.getString("state");
        this.city = body.getString("city");
        this.street = body.getString("street");
        this.postalCode = body.getString("postalCode");
    }

    private static String COMPS[] = new String[]{ "street", "city", "state", "postalCode", "country" };

    /**
     * Parts map by position, not content: "1 Main St, Springfield,, IL" cleans to three parts,
     * which become street, city and state, while postalCode and country get empty strings; any
     * parts past the fifth are dropped.
     */
    public static JsonAddress parseAddress(String body) throws JSONException {
        String comps[] = body.split(",");
        List<String> cleaned = new ArrayList<String>();
        for(String comp : comps)
            if(comp.trim().length() > 0)
                cleaned.add(comp.trim());
        JSONObject json = new JSONObject();
        for(int i = 0; i < COMPS.length; i++)
            if(i < cleaned.size())
                json.put(COMPS[i], cleaned.get(i));
            else
                json.put(COMPS[i], "");
        return new JsonAddress(json);
    }

}
