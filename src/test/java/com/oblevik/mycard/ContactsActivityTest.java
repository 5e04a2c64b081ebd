/*
 * Exercises the contacts browser end to end under Robolectric. Each test activates the app against
 * a CompanyServer, imports four vCards through ImportVCardActivityTest.importCard, and opens
 * Browse from the identity screen's menu. The tests then check the sorted list and search, the
 * details fragment with its contact buttons, and the notes screen. setUp and tearDown run around
 * every test, so each test gets its own server, which is stopped afterwards. Every Phone.waitFor
 * result here is wrapped in assertTrue, so a condition that never comes true fails the test
 * instead of letting it run on.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevik.mycard.ui.ContactDetailsFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.CompanyServer;
import stubs.Phone;

/** Browsing and searching the cards, a card's details and its notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImportVCardActivityTest.PhoneGeocoder.class)
public class ContactsActivityTest {

    /**
     * Created anew in setUp for each test and stopped in tearDown; its host() is the base of the
     * photo URLs the imported card points at.
     */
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

    /**
     * Builds vCard 3.0 text with N as last;first and FN as "first last". Each line of extra must
     * end in CRLF because it is placed right before END, so card("A", "B", "") gives BEGIN,
     * VERSION, N:B;A, FN:A B and END.
     */
    private static String card(String first, String last, String extra) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + last + ";" + first + "\r\nFN:" + first + " " + last
                + "\r\n" + extra + "END:VCARD\r\n";
    }

    /** Activates, receives four cards (Mark Cole's with his business card) and opens Browse. */
    private ContactsActivity browse() throws Exception {
        // Activation must come first: Browse is opened from the IdentityActivity's menu, and that
        // activity is what Given.identity returns.
        IdentityActivity identity = Given.identity(server);
        ImportVCardActivityTest.whereWeMeet();
        // The third card's two PHOTO URIs point at this server's businesscard endpoint for the
        // activated employee, with /front and /back appended, so the details screen loads them
        // from the test server.
        String cards = server.host() + "/api/v1/businesscard/" + Given.EMAIL;
        // Imported deliberately out of display order, so the sorted list the tests expect has to
        // come from the activity, not from import order.
        for (String card : new String[] { card("Rita", "Porter", ""), card("Mark", "Miles", ""),
                card("Mark", "Cole", "ORG:Acme\r\nTITLE:Engineer\r\nTEL;TYPE=WORK:555-0100\r\n"
                        + "EMAIL;TYPE=WORK:mark@acme.test\r\nPHOTO;VALUE=URI:" + cards + "/front\r\n"
                        + "PHOTO;VALUE=URI:" + cards + "/back\r\n"),
                card("Lena", "Jordan", "") })
            ImportVCardActivityTest.importCard(new Intent().putExtra(ImportVCardActivity.CONTACT_EXTRA, card));
        shadowOf(identity).clickMenuItem(R.id.action_browse_cards);
        // Phone.follow turns the intent started by the menu click into a running ContactsActivity.
        ContactsActivity contacts = Phone.follow(shadowOf(identity).getNextStartedActivity());
        ListView list = contacts.findViewById(R.id.contacts_list);
        // Adapter count only says the data arrived; tests that read rows also wait for
        // getChildCount, which counts laid-out views.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 4));
        return contacts;
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if it is not
     * found under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void browseShowsSortedCardsWithLettersAndSearchNarrowsThem() throws Exception {
        ContactsActivity contacts = browse();
        ListView list = contacts.findViewById(R.id.contacts_list);
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 4));
        // Order is by full display name, first name first; the two cards sharing a first name fall
        // back to the surname.
        String[] names = { "Lena Jordan", "Mark Cole", "Mark Miles", "Rita Porter" };
        int[] palette = contacts.getResources().getIntArray(R.array.contact_list_palette);
        // The section letter shows only when a row's initial differs from the row above: L, M,
        // then a second M hidden, then R.
        int[] letters = { View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE };
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], text(row, R.id.tvName));
            assertEquals(names[i].substring(0, 1), text(row, R.id.tvInitial));
            assertEquals(letters[i], row.findViewById(R.id.tvLetter).getVisibility());
            // Only position 1, the card imported with photos, shows the card icon.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.ivCard).getVisibility());
            // The initial's background tint comes from contact_list_palette at the row's position;
            // with four rows, index i of the palette matches row i.
            assertEquals(palette[i], shadowOf((PorterDuffColorFilter) row.findViewById(R.id.tvInitial)
                    .getBackground().getColorFilter()).getColor());
        }
        // Builds the views in reverse order with no convertView, so letter visibility must depend
        // on the item above in the data, not on the last view built.
        for (int i = 3; i >= 0; i--)
            assertEquals(letters[i], list.getAdapter().getView(i, null, list).findViewById(R.id.tvLetter).getVisibility());
        // Hands position 1's view, whose card icon is visible, to position 2 as convertView; the
        // icon must come back INVISIBLE, so a recycled row has to reset it.
        View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.ivCard).getVisibility());

        EditText search = contacts.findViewById(R.id.et_search);
        // "Rit" leaves one row, and as the first row of the filtered list it shows its letter.
        // "ark" matches inside two names, "zzz" matches none, and clearing the text restores all
        // four.
        search.setText("Rit");
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 1));
        assertEquals("Rita Porter", text(list.getChildAt(0), R.id.tvName));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvLetter).getVisibility());
        search.setText("ark");
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 2));
        search.setText("zzz");
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 0));
        search.setText("");
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 4));

        // Another app saves a contact with only a middle name.
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.example");
        // The returned URI ends in the new raw contact's id, which links the name row below to it.
        long id = Long.parseLong(contacts.getContentResolver().insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // Empty display and given names with only a middle name; the list must still gain a fifth
        // row, sorted to the top with an empty initial.
        name.put(StructuredName.DISPLAY_NAME, "");
        name.put(StructuredName.GIVEN_NAME, "");
        name.put(StructuredName.MIDDLE_NAME, "Q");
        contacts.getContentResolver().insert(Data.CONTENT_URI, name);
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 5));
        assertEquals("", text(list.getChildAt(0), R.id.tvInitial));
    }

    /** Taps the row and returns the details view once it shows that contact. */
    private static View tapRow(ContactsActivity contacts, int position, String name) throws Exception {
        // Waits for four laid-out rows, so this helper only works on the unfiltered list.
        ListView list = contacts.findViewById(R.id.contacts_list);
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 4));
        list.performItemClick(list.getChildAt(position), position, position);
        // Also waits for the tapped name, so a details fragment still showing an earlier contact
        // does not pass.
        assertTrue(Phone.waitFor(() -> details(contacts) != null && details(contacts).getView() != null
                && text(details(contacts).getView(), R.id.tvName).equals(name)));
        return details(contacts).getView();
    }

    /**
     * The fragment is looked up by its tag, the simple class name; null until it is added.
     */
    private static Fragment details(ContactsActivity contacts) {
        return contacts.getFragmentManager().findFragmentByTag(ContactDetailsFragment.class.getSimpleName());
    }

    @Test
    public void tappingARowShowsDetailsCardsAndContactButtons() throws Exception {
        ContactsActivity contacts = browse();
        // Position 1 is the card with organisation, title, work phone, e-mail and both photos.
        View details = tapRow(contacts, 1, "Mark Cole");
        assertEquals("Engineer", text(details, R.id.tvRole));
        assertEquals("Acme", text(details, R.id.tvCompany));
        assertEquals("mark@acme.test", text(details, R.id.tvEmail));
        // The phone number is shown with a "T. " prefix.
        assertEquals("T. 555-0100", text(details, R.id.tvPhone));
        // The Met At line comes from the whereWeMeet setup done in browse, not from the employee
        // address on the server.
        assertEquals("Met At:\n1 Fayetteville St, Raleigh, NC 27601, USA", text(details, R.id.tvAddress1));
        ImageView front = contacts.findViewById(R.id.ivCardFront);
        ImageView back = contacts.findViewById(R.id.ivCardBack);
        // Both images are replaced by bitmaps only after they load from the server's /front and
        // /back URLs.
        assertTrue(Phone.waitFor(() -> front.getDrawable() instanceof BitmapDrawable
                && back.getDrawable() instanceof BitmapDrawable));

        // Call dials with ACTION_CALL and a tel: URI, SMS uses an sms: URI, and e-mail goes
        // through a chooser whose EXTRA_INTENT carries the address in EXTRA_EMAIL.
        contacts.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
        contacts.findViewById(R.id.btnSMS).performClick();
        assertEquals("sms:555-0100", shadowOf(contacts).getNextStartedActivity().getDataString());
        contacts.findViewById(R.id.btnEmail).performClick();
        Intent mail = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mark@acme.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        EditText search = contacts.findViewById(R.id.et_search);
        // Searching while details are shown: "o" matches three names, and the card with photos is
        // then at position 1. Adding "r" leaves the two names containing "or".
        search.append("o");
        assertTrue(Phone.waitFor(() -> rows(contacts) == 3));
        ListView list = contacts.findViewById(R.id.contacts_list);
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 3));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivCard).getVisibility());
        search.append("r");
        assertTrue(Phone.waitFor(() -> rows(contacts) == 2));
    }

    private static int rows(ContactsActivity contacts) {
        ListView list = contacts.findViewById(R.id.contacts_list);
        // Returns -1 when contacts_list is not found, so a waitFor on it keeps returning false
        // instead of throwing.
        return list == null ? -1 : list.getAdapter().getCount();
    }

    private ContactsActivity openNotes() throws Exception {
        ContactsActivity contacts = browse();
        // The contact at position 0 was imported without a phone number, so Call and SMS stay
        // hidden.
        View details = tapRow(contacts, 0, "Lena Jordan");
        assertEquals(View.INVISIBLE, details.findViewById(R.id.btnCall).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.btnSMS).getVisibility());
        shadowOf(contacts).clickMenuItem(R.id.action_notes);
        // The notes screen is ready once its et_note field exists in the activity.
        assertTrue(Phone.waitFor(() -> contacts.findViewById(R.id.et_note) != null));
        return contacts;
    }

    @Test
    public void notesAreSavedUpdatedAndShownAgain() throws Exception {
        ContactsActivity contacts = openNotes();
        assertEquals("Lena Jordan", text(contacts.getWindow().getDecorView(), R.id.tv_contact_name));
        EditText note = contacts.findViewById(R.id.et_note);
        note.setText("Met at the fair");
        contacts.findViewById(R.id.btn_save).performClick();
        // Saving twice leaves exactly one Note row holding the latest text, so the second save
        // must update the row rather than add one.
        assertEquals(List.of("Met at the fair"), ImportVCardActivityTest.rows(Note.CONTENT_ITEM_TYPE));
        note.setText("Call back in May");
        contacts.findViewById(R.id.btn_save).performClick();
        assertEquals(List.of("Call back in May"), ImportVCardActivityTest.rows(Note.CONTENT_ITEM_TYPE));

        // Cancel finishes the activity.
        contacts.findViewById(R.id.btn_cancel).performClick();
        assertTrue(contacts.isFinishing());
    }
}
