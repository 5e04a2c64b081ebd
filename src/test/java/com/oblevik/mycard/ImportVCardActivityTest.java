/*
 * Runs ImportVCardActivity under Robolectric on each kind of intent it takes: a string extra, a
 * content URI and an NFC message. For each it checks the toast, and it reads back the Data rows
 * through rows(), which sorts by _ID so the assertions see insertion order. Where the phone has an
 * identity, it also checks the exchange JSON that reaches the local CompanyServer. setUp prepares
 * the phone and starts a fresh server for every test, and tearDown stops it. The geocoder is
 * shadowed by PhoneGeocoder, so the meeting place is whatever address whereWeMeet sets.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.oblevik.mycard.api.resources.ExchangeResource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import stubs.CompanyServer;

/** Importing a card from a content URI, a string extra or NFC, and reporting the exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImportVCardActivityTest.PhoneGeocoder.class)
public class ImportVCardActivityTest {

    /** The phone's geocoder, answering with the address the test sets. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself; it stays an empty list
         * until whereWeMeet replaces it with a one-address list.
         */
        static List<Address> answer = new ArrayList<>();

        /**
         * Coordinates and maxResults are ignored, so every call gets the same list whatever fix
         * the phone reports.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    /**
     * Two TEL lines, the second without TYPE, an ADR holding the whole address in its street
     * field, and a PHOTO URI that the test expects back as a Website row.
     */
    static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lane;Lois\r\nFN:Lois Lane\r\n"
            + "ORG:Daily Planet\r\nTITLE:Reporter\r\nTEL;TYPE=WORK:555-0100\r\nTEL:555-0199\r\n"
            + "EMAIL;TYPE=WORK:lois@planet.test\r\nADR;TYPE=WORK:;;1 Main St, Metropolis, NY, 10001, USA\r\n"
            + "PHOTO;VALUE=URI:http://127.0.0.1/api/v1/businesscard/lois@planet.test/front\r\nEND:VCARD\r\n";

    private CompanyServer server;

    @Before
    public void setUp() throws Exception {
        Given.phone();
        server = Given.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The data1 values of the rows of that kind, in insertion order. */
    static List<String> rows(String mimetype) {
        List<String> values = new ArrayList<>();
        // Sorting by _ID gives the order the rows were inserted, which the list assertions depend
        // on; the cursor is closed by try-with-resources.
        try (Cursor c = Given.app().getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
                Data.MIMETYPE + " = ?", new String[] { mimetype }, Data._ID)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }

    /** The phone's GPS fix and what the geocoder answers for it. */
    static void whereWeMeet() {
        // Fine location is granted and GPS enabled with a last known fix so the activity can read
        // where the meeting took place; the coordinates themselves never reach PhoneGeocoder's
        // answer.
        shadowOf(Given.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) Given.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.78);
        here.setLongitude(-78.64);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address metAt = new Address(Locale.US);
        metAt.setAddressLine(0, "1 Fayetteville St");
        metAt.setAddressLine(1, "Raleigh, NC 27601");
        metAt.setAddressLine(2, "USA");
        // Three address lines, which the test expects joined with ", " as "1 Fayetteville St,
        // Raleigh, NC 27601, USA".
        PhoneGeocoder.answer = Collections.singletonList(metAt);
    }

    static void importCard(Intent intent) {
        // The intents are built without a component, so the class is set here; setup() drives the
        // lifecycle, and the callers read the toast straight after it.
        intent.setClass(Given.app(), ImportVCardActivity.class);
        Robolectric.buildActivity(ImportVCardActivity.class, intent).setup();
    }

    @Test
    public void cardFromStringExtraBecomesContactAndExchangeIsReported() throws Exception {
        // Only this test calls Given.identity(server); the other tests, which skip it, expect no
        // exchange at the server.
        Given.identity(server);
        whereWeMeet();

        importCard(new Intent().putExtra(ImportVCardActivity.CONTACT_EXTRA, CARD));

        assertEquals("Contact imported successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Lois Lane"), rows(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(List.of("555-0100", "555-0199"), rows(Phone.CONTENT_ITEM_TYPE));
        assertEquals(List.of("lois@planet.test"), rows(Email.CONTENT_ITEM_TYPE));
        assertEquals(List.of("Daily Planet"), rows(Organization.CONTENT_ITEM_TYPE));
        // The geocoded meeting place is inserted before the card's own ADR, so it comes first by
        // _ID.
        assertEquals(List.of("1 Fayetteville St, Raleigh, NC 27601, USA", "1 Main St, Metropolis, NY, 10001, USA"),
                rows(StructuredPostal.CONTENT_ITEM_TYPE));
        assertEquals(List.of("http://127.0.0.1/api/v1/businesscard/lois@planet.test/front"),
                rows(Website.CONTENT_ITEM_TYPE));

        // The server handles requests on its own thread and the exchange may arrive after setup
        // returns, so the count is waited for rather than read at once.
        assertTrue(stubs.Phone.waitFor(() -> server.exchanges.size() == 1));
        JSONObject exchange = server.exchanges.get(0);
        assertEquals("1 Fayetteville St, Raleigh, NC 27601, USA", exchange.getString("location"));
        JSONObject person = exchange.getJSONObject("person");
        assertEquals("Lois", person.getString("firstName"));
        assertEquals("Lane", person.getString("lastName"));
        assertEquals("Daily Planet", person.getString("company"));
        assertEquals("lois@planet.test", person.getString("email"));
        // The second TEL, the one without TYPE, is the number reported, not the work number
        // 555-0100.
        assertEquals("555-0199", person.getString("phone"));

        // The host is taken before stopping; with nothing listening there, calling
        // ExchangeResource directly must give null.
        String host = server.host();
        server.stop();
        assertNull(new ExchangeResource(host, Application.getAuthToken(Given.app()))
                .doInBackground(Given.EMAIL, person, "1 Fayetteville St"));
    }

    @Test
    public void cardFromContentUriAndFromNfcAreImported() {
        Uri file = Uri.parse("content://com.example.files/lois.vcf");
        // Robolectric's content resolver hands this stream to whoever opens the URI, so the
        // activity reads CARD as if from a file.
        shadowOf(Given.app().getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(CARD.getBytes(StandardCharsets.UTF_8)));
        importCard(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/x-vcard"));
        assertEquals("Contact imported successfully.", ShadowToast.getTextOfLatestToast());

        NdefMessage beam = new NdefMessage(new NdefRecord[] {
                NdefRecord.createMime("text/x-vcard", CARD.replace("Lois", "Lana").getBytes(StandardCharsets.UTF_8)) });
        importCard(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { beam }));
        assertEquals("Contact imported successfully.", ShadowToast.getTextOfLatestToast());

        // Both imports write into the same provider within this test, in the order they ran.
        assertEquals(List.of("Lois Lane", "Lana Lane"), rows(StructuredName.CONTENT_ITEM_TYPE));
        assertTrue(server.exchanges.isEmpty());
    }

    @Test
    public void intentWithoutCardFails() {
        // No extra, no data URI and no NDEF message, so there is no card to read.
        importCard(new Intent());
        assertEquals("Failed to import contact.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(StructuredName.CONTENT_ITEM_TYPE).isEmpty());
    }
}
