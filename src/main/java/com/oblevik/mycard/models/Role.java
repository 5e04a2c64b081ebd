/*
 * Holds a role's name, numeric id and description, with a toString that quotes every field,
 * including the id.
 */
package com.oblevik.mycard.models;

public class Role {

    public String name;
    public int id;
    public String description;

    @Override
    public String toString() {
        return "Role{" +
                "description='" + description + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
