/*
 * Holds one person's card data, with linked role, address and company objects, raw photo bytes,
 * and underscore-prefixed fields that tie it to a stored contact row. getFullName builds a display
 * name from whichever name parts are present.
 */
package com.oblevik.mycard.models;

public class Contact {

    public String firstName;
    public String lastName;
    public String phone;
    public String fax;
    public String email;
    public Role role;
    public Address address;
    public Company company;
    public byte[] photo;

    public int _photoRowId;
    public String _id;
    public String _accountName;
    public String _accountType;
    public String _lookupKey;

    /**
     * Slot 0 holds a website URL ending in front and slot 1 one ending in back, as filled by
     * ContactDataOperations.fromDataCursor.
     */
    public String[] businessCardUrls = new String[]{ null, null };

    /**
     * Example: first "Ann" and last null give "Ann"; both null give an empty string; the space is
     * added only when both parts are present.
     */
    public String getFullName() {
        StringBuilder full = new StringBuilder();
        if(this.firstName != null)
            full.append(this.firstName);
        if(this.lastName != null) {
            if(this.firstName != null)
                full.append(" ");
            if(this.lastName != null)
                full.append(this.lastName);
        }
        return full.toString();
    }

    @Override
    public String toString() {
        return "Contact{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phone='" + phone + '\'' +
                ", fax='" + fax + '\'' +
                ", email='" + email + '\'' +
                ", role='" + (role != null ? role.toString() : "null") + '\'' +
                ", company=" + (company != null ? company.toString() : "null") +
                '}';
    }
}
