/*
 * Turns a Contact into lists of ContentProviderOperation that write its contact data rows, and
 * turns a cursor of data rows back into a Contact. Each per-kind builder method starts from
 * getBuilder and sets the MIME type and columns for one row kind. createOrUpdate gathers those
 * builders in a map keyed by MIME type, then adds the primary flag and either an update selection
 * or a back-reference to a preceding raw contact insert. fromDataCursor reads rows by their MIME
 * type. The returned lists are only built here, not applied.
 */
package com.oblevik.mycard.persistance;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblevik.mycard.models.Address;
import com.oblevik.mycard.models.Company;
import com.oblevik.mycard.models.Contact;
import com.oblevik.mycard.models.Role;
import com.oblevik.mycard.util.CursorUtil;
import com.oblevik.mycard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactDataOperations {

    /**
     * Account type given to a new raw contact by createOrUpdate when the contact has none.
     */
    public static final String ACCOUNT_TYPE = "com.oblevik";

    /**
     * READ maps to an assert query rather than a plain read.
     */
    public enum CRUD { INSERT, UPDATE, DELETE, READ }

    /**
     * Maps the CRUD constant to the matching builder; each of the four constants has its own case.
     */
    private static ContentProviderOperation.Builder getBuilder(Uri contentUri, CRUD crud) {
        switch(crud) {
            case INSERT:
                return ContentProviderOperation.newInsert(contentUri);
            case UPDATE:
                return ContentProviderOperation.newUpdate(contentUri);
            case DELETE:
                return ContentProviderOperation.newDelete(contentUri);
            case READ:
                return ContentProviderOperation.newAssertQuery(contentUri);
            default:
                throw new UnsupportedOperationException(
                        "Only Create, Read, Update or Delete operations permitted.");
        }
    }

    /**
     * The email row is typed as work, whatever type it had before.
     */
    public static ContentProviderOperation.Builder emailBuilder(Uri contentUri, CRUD crud, String emailAddr) {
        return getBuilder(contentUri, crud)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddr)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
    }

    /**
     * The display name joins the two parts with one space: "Ann" and "Lee" give "Ann Lee".
     */
    public static ContentProviderOperation.Builder nameBuilder(Uri contentUri, CRUD crud, String firstName, String lastName) {
        return getBuilder(contentUri, crud)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstName + " " + lastName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
    }

    /**
     * A null company name or role is left out of the values, so on update that column keeps its
     * stored value and on insert it is not set.
     */
    public static ContentProviderOperation.Builder companyBuilder(Uri contentUri, CRUD crud, String companyName, String role) {
        ContentProviderOperation.Builder builder = getBuilder(contentUri, crud);
        if(companyName != null)
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, companyName);
        if(role != null)
            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, role);
        return builder
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
    }

    /**
     * Each non-null part is set in its own column and added to addr in street, city, state, postal
     * code, country order, and the formatted address joins addr with a comma and space. Example:
     * street "1 Main St", state "IL", postal code "62701" with null city and country give addr
     * three entries. With every part null, no formatted address is set. The type is set to work.
     */
    public static ContentProviderOperation.Builder addressBuilder(Uri contentUri, CRUD crud, String country, String state, String city, String street, String postalCode) {
        ContentProviderOperation.Builder builder = getBuilder(contentUri, crud);
        ArrayList<String> addr = new ArrayList<String>();
        if(street != null) {
            addr.add(street);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
        }
        if(city != null) {
            addr.add(city);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        }
        if(state != null) {
            addr.add(state);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
        }
        if(postalCode != null) {
            addr.add(postalCode);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
        }
        if(country!= null) {
            addr.add(country);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
        }
        if(addr.size() > 0)
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, StringUtil.join(", ", addr));
        return builder
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
    }

    /**
     * The caller picks the phone type; createOrUpdate passes TYPE_WORK.
     */
    public static ContentProviderOperation.Builder phoneBuilder(Uri contentUri, CRUD crud, int phoneType, String phoneNumber) {
        return getBuilder(contentUri, crud)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
    }

    /**
     * A row id of -1 picks an insert with no selection, so the caller must add the raw contact id;
     * any other id picks an update limited by selection to the data row with that _ID.
     */
    public static ContentProviderOperation.Builder photoBuilder(Uri contentUri, int photoRowId, byte[] photo) {
        CRUD crud = photoRowId != -1 ? CRUD.UPDATE : CRUD.INSERT;
        ContentProviderOperation.Builder builder = ContactDataOperations.getBuilder(contentUri, crud);
        if(crud == CRUD.UPDATE)
            builder
                .withSelection(ContactsContract.Data._ID + " = ?",
                        new String[] { String.valueOf(photoRowId) });
        return builder
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
    }

    /**
     * Builds a Contact object from the rows of the underlying Android data table.
     */
    public static Contact fromDataCursor(Cursor data) {
        String mimeType;
        // Company and address are created up front, so a contact with no organization or postal
        // rows still gets non-null company and address objects.
        Contact contact = new Contact();
        Company company = new Company();
        Address address = new Address();

        // Moves to the first row and reads each row by its MIME type until moveToNext returns
        // false. Later name, organization and photo rows overwrite earlier ones.
        for(data.moveToFirst();;) {
            mimeType = CursorUtil.getString(data, ContactsContract.Data.MIMETYPE);
            Log.i("MyCard", "Mimetype: " + mimeType);
            if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                contact.firstName = CursorUtil.getString(data,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                contact.lastName = CursorUtil.getString(data,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            }
            else if(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                company.name = CursorUtil.getString(data,
                        ContactsContract.CommonDataKinds.Organization.COMPANY);
                // A new Role is made for each organization row, so the last row wins, and the role
                // exists even when its title is null.
                contact.role = new Role();
                contact.role.name = CursorUtil.getString(data,
                        ContactsContract.CommonDataKinds.Organization.TITLE);
            }
            else if(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // A work email replaces whatever is stored; other types only fill an empty field,
                // so the last work row wins, or else the first row with a non-null address.
                if(CursorUtil.getInt(data, ContactsContract.CommonDataKinds.Email.TYPE) ==
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK
                    || contact.email == null) {
                    contact.email = CursorUtil.getString(data, ContactsContract.CommonDataKinds.Email.ADDRESS);
                }
            }
            else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Same rule as email. Example: rows home A, work B, home C: A fills the empty
                // field, B replaces it as a work row, and C is skipped, so phone ends as B.
                int typeColumn = CursorUtil.getInt(data, ContactsContract.CommonDataKinds.Phone.TYPE);
                if(ContactsContract.CommonDataKinds.Phone.TYPE_WORK == typeColumn
                        || contact.phone == null) {
                    contact.phone = CursorUtil.getString(data, ContactsContract.CommonDataKinds.Phone.NUMBER);
                }
            }
            else if(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                int type = CursorUtil.getInt(data, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                String label = CursorUtil.getString(data, ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
                // A custom row labelled "Met At" always takes over. Otherwise only the first
                // address is kept, judged by a null street. A stored row whose street is null lets
                // the next row overwrite it.
                if((type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM && "Met At".equals(label))
                    || address.street == null) {
                    address.country = CursorUtil.getString(data,
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                    address.state = CursorUtil.getString(data,
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                    address.street = CursorUtil.getString(data,
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    address.city = CursorUtil.getString(data,
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                    address.postalCode = CursorUtil.getString(data,
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                    // The prefix makes street non-null, so later ordinary rows cannot replace a
                    // Met At address; street "Cafe" becomes "Met At:" plus a newline plus "Cafe",
                    // and a null street becomes just the prefix and newline.
                    if(type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM && "Met At".equals(label))
                        address.street = "Met At:\n" + (address.street != null ? address.street : "");
                }
            } else if(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // The data row _ID is kept so createOrUpdatePhoto can update this photo row later
                // instead of inserting a new one.
                contact._photoRowId = CursorUtil.getInt(data, ContactsContract.Data._ID);
                contact.photo = CursorUtil.getBlob(data, ContactsContract.CommonDataKinds.Photo.PHOTO);
            } else if(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                String url = CursorUtil.getString(data, ContactsContract.CommonDataKinds.Website.URL);
                // URLs ending in neither front nor back are ignored; a later match overwrites its
                // slot.
                if(url.endsWith("front"))
                    contact.businessCardUrls[0] = url;
                else if(url.endsWith("back"))
                    contact.businessCardUrls[1] = url;
            }

            if(!data.moveToNext())
                break;
        }
        // Contact and company share one Address object, so a change made through either one shows
        // in both.
        contact.address = address;
        company.address = address;
        contact.company = company;
        return contact;
    }

    /**
     * A photo row id of -1 inserts a photo row for the raw contact; any other id updates that row.
     */
    public static ArrayList<ContentProviderOperation> createOrUpdatePhoto(
            Uri contentUri, int rawContactId, int photoRowId, byte[] photo) {
        ContentProviderOperation.Builder builder =
                ContactDataOperations.photoBuilder(contentUri, photoRowId, photo);
        // Only an insert needs the raw contact id; an update already targets its row through the
        // selection set in photoBuilder.
        if(photoRowId == -1)
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        // Returned as a one-item list, matching the list shape of createOrUpdate.
        return new ArrayList<ContentProviderOperation>(Collections.singletonList(builder.build()));
    }

    /**
     * When update is false, the first op inserts a profile raw contact, and every data op
     * back-references index 0 for its raw contact id. When update is true, each op updates the
     * primary row matched by contact._id and MIME type, the one written here.
     */
    public static ArrayList<ContentProviderOperation> createOrUpdate(
            Uri dataContentUri, Contact contact, boolean update) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // One builder per MIME type, and each key doubles as the MIMETYPE value in update
        // selections. Name, email and phone are always added; organization only when both company
        // and role are set; address only when address is set. HashMap order is unspecified, so
        // data ops come out in no fixed order, which holds up because all of them follow the raw
        // contact insert.
        HashMap<String, ContentProviderOperation.Builder> builders = new HashMap<String, ContentProviderOperation.Builder>();
        // The raw contact insert is the first op in ops, at index 0, so each data op's
        // back-reference resolves to the id that insert produces.
        int rawContactInsertIdx = 0;
        CRUD crud;

        // Update mode matches rows with contact._id as RAW_CONTACT_ID, so _id must hold the raw
        // contact id.
        if(update) {
            crud = CRUD.UPDATE;
        }
        else {
            crud = CRUD.INSERT;
            // Defaults are written back into contact, so the caller sees the account type and name
            // that were used; the account name falls back to the email.
            if(contact._accountType == null)
                contact._accountType = ContactDataOperations.ACCOUNT_TYPE;
            if(contact._accountName == null)
                contact._accountName = contact.email;

            /**
             * Add the user as a raw contact
             */
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, contact._accountName)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, contact._accountType)
                            .withValue(ContactsContract.RawContacts.STARRED, "1")
                            .withValue(ContactsContract.RawContacts.DELETED, "0")
                            .build());
        }

        Log.i("MyCard", "createOrUpdateUserProfile: "
                + "Uri: " + dataContentUri
                + ", CRUD: " + crud.toString()
                + ", ID: " + contact._id);

        /**
         * Create or update the name
         */
        builders.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactDataOperations.nameBuilder(dataContentUri, crud, contact.firstName, contact.lastName));

        /**
         * Create or update the email
         */
        builders.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactDataOperations.emailBuilder(dataContentUri, crud, contact.email));

        /**
         * Create or update the company
         */
        if(contact.company != null && contact.role != null)
            builders.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactDataOperations.companyBuilder(dataContentUri, crud, contact.company.name, contact.role.name));

        /**
         * Create or update the address
         */
        if(contact.address != null)
            builders.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ContactDataOperations.addressBuilder(dataContentUri, crud,
                            contact.address.country, contact.address.state, contact.address.city,
                            contact.address.street, contact.address.postalCode));

        /**
         * Create or update the phone number
         */
        builders.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactDataOperations.phoneBuilder(dataContentUri, crud,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                        contact.phone));


        /**
         * Create operation data commit
         */
        for(Map.Entry<String, ContentProviderOperation.Builder> e : builders.entrySet()) {
            ContentProviderOperation.Builder builder = e.getValue();
            // Every data row of every kind is marked primary.
            builder.withValue(ContactsContract.Data.IS_PRIMARY, "1");

            // On update, a MIME type with no stored row for this contact matches nothing and
            // changes nothing. Other rows of the kind, added elsewhere, are not primary and stay.
            if(update)
                builder.withSelection(
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.Data.IS_PRIMARY + " = ?",
                        new String[]{ contact._id, e.getKey(), "1" });
            else
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIdx);

            ops.add(builder.build());
        }

        // Create mode returns 4 to 6 ops: the raw contact insert plus name, email and phone, with
        // organization and address when present; update mode returns 3 to 5.
        return ops;
    }


}
