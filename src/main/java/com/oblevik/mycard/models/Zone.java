/*
 * Holds a zone's name, id, description and a numeric last-update value.
 */
package com.oblevik.mycard.models;

public class Zone {

    public String name;
    public long id;
    public String description;
    public long lastUpdate;

}
