/*
 * Holds a user's profile details as plain strings, including photo, role, contact numbers and
 * company.
 */
package com.oblevik.mycard.models;

public class User {

    public String userPhoto;
    public String userRole;
    public String userPhoneNumber;
    public String userFaxnumber;
    public String userEmail;
    public String lastName;
    public String firstName;
    public String companyName;
    public String userCard;

}
