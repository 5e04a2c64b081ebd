/*
 * Holds five address parts as public fields and turns them into one comma-separated line. The
 * instance method collects the parts in street, city, state, postal code, country order and hands
 * them to the static method, which drops the null parts and joins the rest with a comma and space.
 */
package com.oblevik.mycard.models;

import com.oblevik.mycard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Address {

    public String country;
    public String state;
    public String city;
    public String street;
    public String postalCode;

    public static String toUSFormat(Collection<String> address) {
        // Nulls are removed from the caller's own collection, so it must support removal.
        address.removeAll(Collections.singleton(null));
        return StringUtil.join(", ", new ArrayList<String>(address));
    }

    public String toUSFormat() {
        // The copy into an ArrayList lets the static method remove null parts, which the
        // fixed-size list from Arrays.asList would reject.
        List<String> address = new ArrayList<String>(Arrays.asList(street, city, state, postalCode, country));
        return Address.toUSFormat(address);
    }

    @Override
    public String toString() {
        return "Address{" +
                "country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", postalCode='" + postalCode + '\'' +
                '}';
    }
}
