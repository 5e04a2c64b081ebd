/*
 * Creates every table twice in one SQLite database, plain and with the profile_ prefix, so the
 * same insert, query and vCard code serves both the phone's contacts and the owner's profile;
 * table() picks the set from the URI, openAssetFile from the lookup key's prefix.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Address;

/**
 * Stand-in for the phone's Contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw contacts, contacts and data rows in SQLite, once for the phone's contacts
 * and once for the owner's profile, and answers only the URIs MyCard uses: raw contacts, data,
 * the profile's raw contacts, data and contact, and a contact's vCard by lookup key.
 */
public class ContactsProvider extends ContentProvider {

    private static final int RAW = 1, DATA = 2, PROFILE_RAW = 3, PROFILE_DATA = 4, PROFILE = 5, VCARD = 6;
    private static final String PROFILE_PREFIX = "profile_";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "profile/raw_contacts", PROFILE_RAW);
        MATCHER.addURI(ContactsContract.AUTHORITY, "profile/data", PROFILE_DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "profile", PROFILE);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/as_vcard/*", VCARD);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String prefix : new String[] { "", PROFILE_PREFIX }) {
            db.execSQL("CREATE TABLE " + prefix + "contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
            db.execSQL("CREATE TABLE " + prefix + "raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "contact_id INTEGER, account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0, "
                    + "deleted INTEGER DEFAULT 0)");
            StringBuilder data = new StringBuilder("CREATE TABLE " + prefix + "data (_id INTEGER PRIMARY KEY "
                    + "AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
            for (int i = 1; i <= 15; i++)
                data.append(", data").append(i);
            db.execSQL(data.append(")").toString());
        }
        return true;
    }

    /** The table a URI stands for, or an exception for a URI this stand-in does not answer. */
    private static String table(Uri uri) {
        // The phone's provider also answers URIs such as the contacts table; here any URI not
        // listed, including the vCard URI when queried, throws IllegalArgumentException.
        switch (MATCHER.match(uri)) {
            case RAW: return "raw_contacts";
            case DATA: return "data";
            case PROFILE_RAW: return PROFILE_PREFIX + "raw_contacts";
            case PROFILE_DATA: return PROFILE_PREFIX + "data";
            case PROFILE: return PROFILE_PREFIX + "contacts";
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.endsWith("data"))
            splitValues(values);
        long id = db.insertOrThrow(table, null, values);
        // The phone's provider may join raw contacts of one person into one contact; here there is
        // no joining, and the lookup key is the prefix, "lookup" and the raw id, as lookup3 or
        // profile_lookup3.
        if (table.endsWith("raw_contacts")) {
            // Each raw contact gets a contact of its own, found again by its lookup key.
            String prefix = table.substring(0, table.length() - "raw_contacts".length());
            ContentValues contact = new ContentValues();
            contact.put("lookup", prefix + "lookup" + id);
            long contactId = db.insertOrThrow(prefix + "contacts", null, contact);
            ContentValues link = new ContentValues();
            link.put("contact_id", contactId);
            db.update(table, link, "_id = ?", new String[] { String.valueOf(id) });
        }
        notifyChange();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright, and data rows of a removed raw contact stay; the phone's
        // provider marks a raw contact deleted unless a sync adapter asks, and drops its data.
        int count = db.delete(table(uri), selection, selectionArgs);
        notifyChange();
        return count;
    }

    /** Applies the whole batch in one transaction, so a failed operation leaves nothing behind. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == VCARD ? ContactsContract.Contacts.CONTENT_VCARD_TYPE : null;
    }

    /** The vCard of the contact whose lookup key ends the URI. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        if (MATCHER.match(uri) != VCARD)
            throw new java.io.FileNotFoundException("No file at " + uri);
        String lookup = uri.getLastPathSegment();
        String prefix = lookup.startsWith(PROFILE_PREFIX) ? PROFILE_PREFIX : "";
        Cursor rows = db.rawQuery("SELECT d.* FROM " + prefix + "data d JOIN " + prefix + "raw_contacts r "
                + "ON d.raw_contact_id = r._id JOIN " + prefix + "contacts c ON r.contact_id = c._id "
                + "WHERE c.lookup = ?", new String[] { lookup });
        VCard vcard = new VCard();
        try {
            while (rows.moveToNext())
                addRow(vcard, rows);
        } finally {
            rows.close();
        }
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Ezvcard.write(vcard).version(VCardVersion.V3_0).go().getBytes(StandardCharsets.UTF_8));
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new java.io.FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Only name, phone, email, organization and address rows reach the vCard; websites are left
     * out, though the phone's provider exports them.
     */
    private static void addRow(VCard vcard, Cursor row) {
        String mimetype = row.getString(row.getColumnIndexOrThrow("mimetype"));
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
            name.setGiven(text(row, StructuredName.GIVEN_NAME));
            name.setFamily(text(row, StructuredName.FAMILY_NAME));
            vcard.setStructuredName(name);
            vcard.setFormattedName(text(row, StructuredName.DISPLAY_NAME));
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            vcard.addTelephoneNumber(text(row, Phone.NUMBER));
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
            vcard.addEmail(text(row, Email.ADDRESS));
        } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
            vcard.setOrganization(text(row, Organization.COMPANY));
            if (text(row, Organization.TITLE) != null)
                vcard.addTitle(text(row, Organization.TITLE));
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
            Address address = new Address();
            address.setStreetAddress(text(row, StructuredPostal.STREET));
            address.setLocality(text(row, StructuredPostal.CITY));
            address.setRegion(text(row, StructuredPostal.REGION));
            address.setPostalCode(text(row, StructuredPostal.POSTCODE));
            address.setCountry(text(row, StructuredPostal.COUNTRY));
            address.setLabel(text(row, StructuredPostal.FORMATTED_ADDRESS));
            vcard.addAddress(address);
        }
    }

    private static String text(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    /**
     * As the phone's provider does, a name given only as a display name is split into given and
     * family name, an address given only as formatted text is kept as its street, and one given
     * only in parts gets them joined as its formatted text.
     */
    private static void splitValues(ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        String name = values.getAsString(StructuredName.DISPLAY_NAME);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && name != null
                && !values.containsKey(StructuredName.GIVEN_NAME) && !values.containsKey(StructuredName.FAMILY_NAME)) {
            // Only the last space splits: "Lois Ann Lane" gives given name "Lois Ann" and family
            // name "Lane", where the phone's provider takes Ann as a middle name.
            int space = name.trim().lastIndexOf(' ');
            values.put(StructuredName.GIVEN_NAME, space < 0 ? name.trim() : name.trim().substring(0, space));
            if (space >= 0)
                values.put(StructuredName.FAMILY_NAME, name.trim().substring(space + 1));
        }
        String formatted = values.getAsString(StructuredPostal.FORMATTED_ADDRESS);
        if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype) && formatted != null
                && !values.containsKey(StructuredPostal.STREET))
            values.put(StructuredPostal.STREET, formatted);
        if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype) && formatted == null) {
            ArrayList<String> parts = new ArrayList<>();
            for (String part : new String[] { StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION,
                    StructuredPostal.POSTCODE, StructuredPostal.COUNTRY })
                if (values.getAsString(part) != null && !values.getAsString(part).isEmpty())
                    parts.add(values.getAsString(part));
            if (!parts.isEmpty())
                values.put(StructuredPostal.FORMATTED_ADDRESS, String.join(", ", parts));
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
