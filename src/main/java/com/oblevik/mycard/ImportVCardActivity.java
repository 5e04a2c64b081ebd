/*
 * Imports one vCard into the device contacts and, when GPS is on, reports the exchange to the
 * server. onCreate starts IdentityActivity, finishes itself and still runs importContact in the
 * same call, showing a toast with the outcome. importContact reads the card from a content URI, a
 * string extra or an NFC NDEF message. It builds one batch of ContentProviderOperations around a
 * single new raw contact, applies it, then fills a JSON person for sendExchange. getLocation turns
 * the most accurate last known fix into an address string, which is stored as the Met At address
 * and sent with the exchange.
 */
package com.oblevik.mycard;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.oblevik.mycard.api.resources.ExchangeResource;
import com.oblevik.mycard.util.IOUtil;
import com.oblevik.mycard.util.StringUtil;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ImportVCardActivity extends Activity {

    /**
     * Intent extra carrying the vCard text itself. It is checked only when the intent has no
     * content scheme.
     */
    public static final String CONTACT_EXTRA = "com.oblevik.com.CONTACT_EXTRA";

    /**
     * vCard phone types that have a contacts counterpart. A number none of whose types is listed
     * here is stored as TYPE_OTHER.
     */
    public static final Map<TelephoneType, Integer> PhoneTypes = new HashMap<TelephoneType, Integer>() {{
        put(TelephoneType.HOME, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        put(TelephoneType.WORK, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        put(TelephoneType.CELL, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
    }};

    /**
     * Only WORK is mapped, so every other email type becomes TYPE_OTHER, and WORK decides which
     * address goes into the exchange.
     */
    public static final Map<EmailType, Integer> EmailTypes = new HashMap<EmailType, Integer>() {{
        put(EmailType.WORK, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
    }};

    /**
     * Address types mapped onto postal types. Unlisted types fall back to TYPE_OTHER in the import
     * loop.
     */
    public static final Map<AddressType, Integer> AddressTypes = new HashMap<AddressType, Integer>() {{
        put(AddressType.WORK, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        put(AddressType.HOME, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        put(AddressType.POSTAL, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
        put(AddressType.POSTAL, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);

    }};

    /**
     * App indexing client. It is built in onCreate, connected in onStart and disconnected in
     * onStop, so onStart relies on onCreate having created it.
     */
    private GoogleApiClient client;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);

        // Launch IdentityActivity so the back button has somewhere to return to
        Intent main = new Intent(this, IdentityActivity.class);
        startActivity(main);

        // Close this activity so back does not return to it
        finish();

        // finish() only marks the activity to close. The import and its toast still run within
        // this onCreate call.
        if (importContact())
            Toast.makeText(this, "Contact imported successfully.", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, "Failed to import contact.", Toast.LENGTH_LONG).show();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override public void onStart() {
        super.onStart();

        client.connect();
        // The same action is built again in onStop to end what this call starts.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ImportVCard Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.oblevik.mycard/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ImportVCard Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.oblevik.mycard/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    private boolean importContact() {
        BufferedReader reader = null;
        try {
            // Sources are tried in order: a content URI, then the CONTACT_EXTRA text, then an NFC
            // NDEF intent. The first one that applies is read and the rest are ignored. When none
            // applies, the exception below is caught and the method returns false.
            if (getIntent() != null && getIntent().getScheme() != null && getIntent().getScheme().equals("content")) {
                InputStream is = getContentResolver().openInputStream(getIntent().getData());
                reader = new BufferedReader(new InputStreamReader(is));
            } else if (getIntent() != null && getIntent().hasExtra(CONTACT_EXTRA)) {
                String vcardContact = getIntent().getStringExtra(CONTACT_EXTRA);
                reader = new BufferedReader(new StringReader(vcardContact));
            } else if (getIntent() != null && TextUtils.equals(getIntent().getAction(), NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                // only one message sent during the beam
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                // Only the payload of the first record is read, decoded as UTF-8 text.
                NdefRecord first = msg.getRecords()[0];

                byte[] payload = first.getPayload();

                String str = new String(payload, StandardCharsets.UTF_8);
                reader = new BufferedReader(new StringReader(str));
            } else
                throw new IllegalStateException("Missing VCard information");


            // Only the first card is used. A stream holding no card gives a null card, and a card
            // without a formatted name gives a null name. Either one throws on the next lines and
            // ends in the catch, returning false.
            VCard vcard = Ezvcard.parse(reader).first();

            // Collects the fields for the exchange. It is filled only when GPS is enabled.
            JSONObject person = new JSONObject();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // Inserting an account that will be the owner of the contact
            int rawContactInsertIndex = ops.size();
            // ops is empty at this point, so rawContactInsertIndex is 0. Every later insert uses
            // withValueBackReference to take the id this first insert produces. Both account
            // fields are null, so the raw contact belongs to no account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());


            // Insert contact name from the VCard into the contact
            String contactName = vcard.getFormattedName().getValue();
            // The card's formatted name becomes the display name.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName).build());

            // Phone sent in the exchange: the last number whose type maps to TYPE_OTHER. Example:
            // a card with number a typed CELL and number b typed FAX leaves phone1 = b, because
            // FAX is not in PhoneTypes. If every number is HOME, WORK or CELL, phone1 stays null.
            String phone1 = null;
            // Inserting all phone numbers from the VCard into the contact
            for (Telephone telephone : vcard.getTelephoneNumbers()) {
                int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                // The first of the number's types found in the map wins, and later types are
                // ignored.
                for (TelephoneType type : telephone.getTypes()) {
                    if (PhoneTypes.containsKey(type)) {
                        phoneType = PhoneTypes.get(type);
                        break;
                    }
                }

                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                    phone1 = telephone.getText();

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, telephone.getText())
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType).build());
            }

            // Email sent in the exchange: the last address typed WORK, or null if there is none.
            String email = null;
            // Inserting all email addresses from the VCard into the contact
            for (Email em : vcard.getEmails()) {
                int emailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                for (EmailType type : em.getTypes()) {
                    if (EmailTypes.containsKey(type)) {
                        emailType = EmailTypes.get(type);
                        break;
                    }
                }

                if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    email = em.getValue();

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, em.getValue())
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType).build());
            }


            // metAt is null when there is no fix or no geocoder result. The Met At row is inserted
            // with that value either way.
            String metAt = getLocation();

            // Insert "Met At" Address
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, metAt)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "Met At").build());

            // Inserting all addresses from the VCard into the contact
            for (Address address : vcard.getAddresses()) {
                int addressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER; // default to other
                // As with phones, the first mapped type wins.
                for (AddressType type : address.getTypes()) {
                    if (AddressTypes.containsKey(type)) {
                        addressType = AddressTypes.get(type);
                        break;
                    }
                }

                // The street field takes the full street text, and each other component is copied
                // as the card holds it.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetAddressFull())
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getLocality())
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode())
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addressType).build());
            }

            // Company sent in the exchange. It stays null when the card has no organization value.
            String company = null;
            // Inserting the organization and title from the VCard into the contact
            if (vcard.getOrganization() != null && vcard.getOrganization().getValues().size() > 0) {
                String title = "";
                // Only the first organization value and the first title are used. The title is an
                // empty string when the card has none.
                company = vcard.getOrganization().getValues().get(0);

                if (!vcard.getTitles().isEmpty()) {
                    title = vcard.getTitles().get(0).getValue();
                }

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                                ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                                .build());
            }

            // Inserting the photo link as a website, or the photo data if there is no link
            for (Photo photo : vcard.getPhotos()) {
                // A photo with a URL is stored as a website entry. One without a URL but with
                // inline data becomes the contact photo. One with neither adds nothing.
                String url = photo.getUrl();
                if (url != null) {
                    // there was a URL
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                                    ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactInsertIndex)
                                    .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.URL, url).build());
                } else {
                    // there was no URL
                    byte[] pic = photo.getData();
                    if (pic != null) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                                        ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, pic).build());
                    }
                }
            }

            // All queued inserts go in this single call. An exception here is caught below, and
            // the method returns false without reaching the exchange.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            if (email == null || email.isEmpty()) { // email field was empty
                // Fallback address: the random UUID's dashes are removed, leaving 32 hex digits,
                // and the first 15 are kept. The result is no.email. followed by those 15 digits
                // and @noemail.com.
                email = "no.email." + UUID.randomUUID().toString().replace("-", "").substring(0, 15) + "@noemail.com";
            }


            // Only send the exchange when GPS is enabled
            LocationManager gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider's enabled state is checked, even though getLastKnownLocation
            // reads from every enabled provider.
            boolean enabled = gps.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (enabled) {
                // Both names are sent only when the card has a given and a family name; otherwise
                // only the given name is sent. JSONObject.put with a null value removes the key,
                // and the same holds for a null company or phone. A card with no structured name
                // throws here, and the method returns false after the contact has already been
                // stored.
                if(vcard.getStructuredName().getGiven() != null && vcard.getStructuredName().getFamily() != null) {
                    person.put("firstName", vcard.getStructuredName().getGiven());
                    person.put("lastName", vcard.getStructuredName().getFamily());
                } else {
                    person.put("firstName", vcard.getStructuredName().getGiven());
                }

                person.put("company", company);
                person.put("email", email);
                person.put("phone", phone1);
                // fax is always sent as an empty string.
                person.put("fax", "");
                person.put("address", metAt);

                // sendExchange looks the location up again instead of reusing metAt.
                sendExchange(person);
            }

            // Reached once the batch is applied, whether or not an exchange was sent.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("MyCard", "ERROR: " + e.getMessage());
        } finally {
            // Closes whichever reader was opened. It is still null when no source applied.
            IOUtil.close(reader);
        }
        return false;
    }

    private void sendExchange(JSONObject person) {
        // Employee id, token and host come from the Application helpers, not from the intent.
        String employeeId = Application.getEmployeeEmaill(this);

        try {
            String token = Application.getAuthToken(this);
            String host = Application.getHost(this);

            // A second geocoding call. If it yields null, nothing is uploaded.
            String metAt = getLocation();

            if (metAt != null) {
                ExchangeResource uploadExchange = new ExchangeResource(host, token);
                // Any exception from building or starting the upload is only printed.
                // importContact has already fixed its result by then.
                uploadExchange.execute(employeeId, person, metAt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the last known location of the user
     * Used to provide a location when creating an exchange - this is the location where the exchange took place
     */
    private String getLocation() {
        Location location = getLastKnownLocation();

        Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        try {
            // Asks for at most one match. With no last known fix, location is null and this call
            // throws; the catch prints the exception and null is returned.
            List<android.location.Address> list = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && list.size() > 0) {
                android.location.Address address = list.get(0);

                String[] addressParts = {
                        address.getAddressLine(0),
                        address.getAddressLine(1),
                        address.getAddressLine(2)};

                // Joins the first three address lines with ", ". A line the result lacks comes
                // back null and is handed to the join as it is.
                return StringUtil.join(", ", Arrays.asList(addressParts));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null)
                continue;
            // Accuracy is a radius in metres, so the smaller value wins. Example: a network fix at
            // 30 and a gps fix at 8 return the gps fix. Null comes back when no provider has a
            // fix.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())
                bestLocation = l;
        }
        return bestLocation;
    }
}
