package com.oblevik.mycard.persistance;

import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Projections for the profile raw contact and for the data rows that
 * {@link ContactDataOperations#fromDataCursor} reads.
 */
public interface ContactDataQuery {
    /**
     * The profile raw contact and the contact it belongs to.
     */
    static final String[] PROFILE_PROJECTION = {
            RawContacts._ID,
            RawContacts.CONTACT_ID,
    };

    /**
     * Every data kind keeps its values in the generic data columns, so these cover names,
     * organization, email, phone, postal address, photo and website rows.
     */
    static final String[] CONTACT_DATA_PROJECTION = {
            Data._ID,
            Data.RAW_CONTACT_ID,
            Data.MIMETYPE,
            Data.IS_PRIMARY,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
            Data.DATA15,
    };
}
