/*
 * Lets an Address travel in an Android Parcel: one constructor copies the five fields from any
 * Address, writeToParcel writes them as strings, and the Parcel constructor, reached through
 * CREATOR, reads them back. The write order country, state, city, street, postal code must match
 * the read order exactly, because a Parcel stores values by position, not by name.
 */
package com.oblevik.mycard.models.serialization;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblevik.mycard.models.Address;

public class AddressParcelable extends Address implements Parcelable {

    public AddressParcelable(Address address) {
        this.country = address.country;
        this.state = address.state;
        this.city = address.city;
        this.street = address.street;
        this.postalCode = address.postalCode;
    }

    public AddressParcelable(Parcel in) {
        super();
        this.country = in.readString();
        this.state = in.readString();
        this.city = in.readString();
        this.street = in.readString();
        this.postalCode = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.country);
        dest.writeString(this.state);
        dest.writeString(this.city);
        dest.writeString(this.street);
        dest.writeString(this.postalCode);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public AddressParcelable createFromParcel(Parcel in) {
                    return new AddressParcelable(in);
                }

                public AddressParcelable[] newArray(int size) {
                    return new AddressParcelable[size];
                }
            };

}
