/*
 * Lets a Company travel in a Parcel by writing its name and then its address as a nested
 * AddressParcelable; the Parcel constructor reads them back in that same order.
 */
package com.oblevik.mycard.models.serialization;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblevik.mycard.models.Company;

public class CompanyParcelable extends Company implements Parcelable {

    public CompanyParcelable(Company company) {
        this.name = company.name;
        this.address = new AddressParcelable(company.address);
    }

    public CompanyParcelable(Parcel in) {
        super();
        this.name = in.readString();
        // The AddressParcelable class loader lets the Parcel find that class's CREATOR; the result
        // is cast back to the subclass.
        this.address = (AddressParcelable) in.readParcelable(AddressParcelable.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // Wrapping the address at write time means a plain Address, not only an AddressParcelable,
        // can be written.
        dest.writeParcelable(new AddressParcelable(this.address), flags);
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public CompanyParcelable createFromParcel(Parcel in) {
                    return new CompanyParcelable(in);
                }

                public CompanyParcelable[] newArray(int size) {
                    return new CompanyParcelable[size];
                }
            };

}
