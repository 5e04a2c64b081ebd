/*
 * Lets a contact cross an Android parcel: one constructor copies a plain contact, the other
 * rebuilds one from a parcel. writeToParcel writes first name, last name, email, phone and role
 * name as strings, then company and address as nested parcelables; a change on either side must be
 * mirrored on the other, or every later field shifts. CREATOR is what the platform calls to
 * rebuild instances.
 */
package com.oblevik.mycard.models.serialization;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblevik.mycard.models.Contact;
import com.oblevik.mycard.models.Role;

public class ContactParcelable extends Contact implements Parcelable {

    /**
     * Copies the fields that travel over Bluetooth. The company, its address and the address must
     * not be null, since they are wrapped as parcelables.
     */
    public ContactParcelable(Contact contact) {
        this.firstName = contact.firstName;
        this.lastName = contact.lastName;
        this.email = contact.email;
        this.phone = contact.phone;
        // Only the role's name is copied into a fresh Role, so role is never null afterwards,
        // which writeToParcel needs when it reads role.name.
        this.role = new Role();
        this.role.name = contact.role != null ? contact.role.name : null;
        this.company = new CompanyParcelable(contact.company);
        this.address = new AddressParcelable(contact.address);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public ContactParcelable(Parcel in) {
        super();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.role = new Role();
        this.role.name = in.readString();
        // The nested type's class loader lets readParcelable find its creator.
        this.company = (CompanyParcelable) in.readParcelable(CompanyParcelable.class.getClassLoader());
        this.address = (AddressParcelable) in.readParcelable(AddressParcelable.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.role.name);
        // Company and address are wrapped again on every write.
        dest.writeParcelable(new CompanyParcelable(this.company), flags);
        dest.writeParcelable(new AddressParcelable(this.address), flags);
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public ContactParcelable createFromParcel(Parcel in) {
                    return new ContactParcelable(in);
                }

                public ContactParcelable[] newArray(int size) {
                    return new ContactParcelable[size];
                }
            };

}
