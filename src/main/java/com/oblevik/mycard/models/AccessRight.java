/*
 * Holds an id and a mutable, initially empty list of zones.
 */
package com.oblevik.mycard.models;

import java.util.ArrayList;
import java.util.List;

public class AccessRight {

    public long id;

    public List<Zone> zones = new ArrayList<Zone>();
    
}
