/*
 * Builds a Company from JSON: name is required, and the five address keys go through JsonUtil.pick
 * into a JsonAddress, which then requires all but country.
 */
package com.oblevik.mycard.models.serialization;

import com.oblevik.mycard.models.Company;
import com.oblevik.mycard.util.JsonUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCompany extends Company {

    public JsonCompany (JSONObject body) throws JSONException {
        this.name = body.getString("name");
        this.address = new JsonAddress(JsonUtil.pick(body, Arrays.asList(
                "country", "state", "city", "street", "postalCode"
        )));
    }

}
