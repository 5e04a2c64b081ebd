package com.oblevik.mycard.models;

/**
 * A company with its name and postal address.
 */
public class Company {

    public String name;
    public Address address;

    @Override
    public String toString() {
        // The address appears through its own toString.
        return "Company{" +
                "name='" + name + '\'' +
                ", address=" + address +
                '}';
    }
}
