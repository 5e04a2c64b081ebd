/*
 * Exercises IdentityActivity: editing and saving the card, setting the photo and card image,
 * exporting the card as a vCard file for MMS or e-mail, and the NFC push message. Native graphics
 * mode is used so bitmaps are really encoded and decoded. setUp activates the app and drains the
 * IdentityActivity intent that activation starts, so each test opens IdentityActivity itself with
 * open(). Saved state is checked by reading the JSON user that the activity stores in the MyCard
 * preferences.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.MediaStore;
import android.view.View;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.oblevik.mycard.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import stubs.CompanyServer;
import stubs.Phone;

/** The identity card: edit and save, photos, share by MMS or e-mail, push over NFC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentityActivityTest {

    /** The phone's media provider: every image it is asked about lies in one file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test sets it before the activity queries; every query answers with this
         * one row whatever the URI. insert, delete and update change nothing.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private CompanyServer server;

    @Before
    public void setUp() throws Exception {
        Given.phone();
        server = Given.server();
        // Drains the intent activation started, so later getNextStartedActivity calls see only
        // what each test triggers.
        shadowOf(Given.activate(server.activationCode(Given.EMAIL))).getNextStartedActivity();
        // NFC is reported present so the activity can register its NDEF push callback.
        shadowOf(Given.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call builds a new activity, so a second open shows what the first one saved.
     */
    private static ActivityController<IdentityActivity> open() {
        return Robolectric.buildActivity(IdentityActivity.class).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pressing btUploadCard saves the filled form.
     */
    private static void fillAndSave(IdentityActivity identity, String firstName) {
        Given.fill(identity, firstName);
        identity.findViewById(R.id.btUploadCard).performClick();
    }

    private static User savedUser() {
        // Gson returns null here when no USER_OBJECT has been stored.
        return new Gson().fromJson(Given.settings().getString("USER_OBJECT", null), User.class);
    }

    /** Picks the item of the dialog fragment shown under the tag. */
    private static void pick(Activity activity, String tag, int item) {
        // Idles the main looper before the lookup so the dialog fragment is committed, and again
        // after the click so its choice is handled.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedCardIsSavedAndShownOnTheNextOpen() {
        IdentityActivity identity = open().get();
        // A first open with nothing saved shows this toast.
        assertEquals("No user data found on device", ShadowToast.getTextOfLatestToast());
        View upload = identity.findViewById(R.id.btUploadCard);
        // The upload button stays hidden until a field is edited and hides again after saving.
        assertEquals(View.INVISIBLE, upload.getVisibility());
        ((TextView) identity.findViewById(R.id.tvRole)).setText("Engineer");
        assertEquals(View.VISIBLE, upload.getVisibility());

        fillAndSave(identity, "Jane");
        assertEquals(View.INVISIBLE, upload.getVisibility());
        assertEquals("Jane", savedUser().firstName);
        // The typed address ends up in the user's userFaxnumber field.
        assertEquals("1 Main St, Raleigh, NC, 27601, USA", savedUser().userFaxnumber);

        IdentityActivity again = open().get();
        assertEquals("Jane", text(again, R.id.tvFirstname));
        assertEquals("Doe", text(again, R.id.tvLastname));
        assertEquals("Acme", text(again, R.id.tvCompany));
        assertEquals("555-0100", text(again, R.id.tvPhone));
        assertEquals("1 Main St, Raleigh, NC, 27601, USA", text(again, R.id.tvAddress));
    }

    /**
     * Writes a solid red PNG of the given size to the file and returns that file.
     */
    private static File png(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap shown(ImageView view) {
        // Null when the image view still holds a non-bitmap drawable such as a resource
        // placeholder.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The phone leaves the screen for the camera or gallery and comes back with the result. */
    private static void answer(ActivityController<IdentityActivity> controller, int requestCode, Intent result) {
        // Takes the pending startActivityForResult and checks its request code. It then pauses,
        // delivers RESULT_OK with the given data and resumes, as if the user came back from the
        // camera or gallery.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        controller.pause();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.resume();
    }

    @Test
    public void placeholdersThenGalleryCameraAndCardPhotosAreShownAndKept() throws Exception {
        ActivityController<IdentityActivity> controller = open();
        IdentityActivity identity = controller.get();
        ImageView picture = identity.findViewById(R.id.ivPicture2);
        ImageView card = identity.findViewById(R.id.ivCard);
        // The placeholders are recognised by the resource they were created from.
        assertEquals(R.drawable.avatar, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.id_card, shadowOf(card.getDrawable()).getCreatedFromResId());

        // Registers Gallery under the MediaStore authority so the gallery result's content URI
        // resolves to the PNG file.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Gallery.path = png(new File(identity.getCacheDir(), "holiday.png"), 60, 40).getPath();
        picture.performClick();
        pick(identity, "select_picture", 0);
        // Gallery is item 0 with request code 0; the 60-pixel-wide image keeps its width and the
        // photo is saved.
        answer(controller, 0, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(60, shown(picture).getWidth());
        assertNotNull(savedUser().userPhoto);

        picture.performClick();
        pick(identity, "select_picture", 1);
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // Camera is item 1 with request code 1 and returns its bitmap in the "data" extra; the
        // 160-wide thumbnail is shown 100 wide.
        answer(controller, 1, new Intent().putExtra("data", thumbnail));
        assertEquals(100, shown(picture).getWidth());

        card.performClick();
        // The card camera is asked to write to a file named Pic.jpg, so its result (request code
        // 4) carries no data and the activity reads the image from that output.
        Uri output = shadowOf(identity).peekNextStartedActivityForResult().intent
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("Pic.jpg", output.getLastPathSegment());
        answer(controller, 4, new Intent());
        // A created-from resource id of 0 means the placeholder was replaced; the card image is
        // also saved.
        assertEquals(0, shadowOf(card.getDrawable()).getCreatedFromResId());
        assertNotNull(savedUser().userCard);

        IdentityActivity again = open().get();
        // A fresh activity reloads both the saved photo, still 100 wide, and the card image.
        assertEquals(100, shown(again.findViewById(R.id.ivPicture2)).getWidth());
        assertEquals(0, shadowOf(((ImageView) again.findViewById(R.id.ivCard)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exchangeSendsTheCardFileBySmsAppOrEmailChooser() throws Exception {
        IdentityActivity identity = open().get();
        fillAndSave(identity, "Jane");

        shadowOf(identity).clickMenuItem(R.id.action_exchange);
        pick(identity, "IdentityActivity", 0);
        // With no default SMS app, choosing item 0 starts nothing.
        assertNull(shadowOf(identity).getNextStartedActivity());

        // Registers an activity that accepts ACTION_SEND of text/x-vcard and makes its package the
        // default SMS app, so the MMS choice has a target.
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(identity.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/x-vcard");
        shadowOf(identity.getPackageManager()).addIntentFilterForActivity(sms, filter);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");

        shadowOf(identity).clickMenuItem(R.id.action_exchange);
        pick(identity, "IdentityActivity", 0);
        Intent mms = shadowOf(identity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mms.getAction());
        assertEquals("com.example.sms", mms.getPackage());
        Uri stream = mms.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named Last,First.vcf.
        assertTrue(stream.getPath().endsWith("/Doe,Jane.vcf"));
        String vcf = new String(Files.readAllBytes(new File(stream.getPath()).toPath()), StandardCharsets.UTF_8);
        // The whole address line goes into the street part of ADR, after two empty parts, and the
        // e-mail is typed PREF,INTERNET.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nORG:Acme\r\nTITLE:Engineer\r\n"
                + "TEL;TYPE=WORK,VOICE:555-0100\r\nADR;TYPE=WORK:;;1 Main St, Raleigh, NC, 27601, USA\r\n"
                + "EMAIL;TYPE=PREF,INTERNET:" + Given.EMAIL + "\r\nEND:VCARD\r\n", vcf);

        shadowOf(identity).clickMenuItem(R.id.action_exchange);
        // Item 1 wraps the e-mail in a chooser; the inner intent attaches the same file and builds
        // its subject from the full name.
        pick(identity, "IdentityActivity", 1);
        Intent chooser = shadowOf(identity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Jane Doe's contact information", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static VCard pushed(NfcAdapter.CreateNdefMessageCallback callback) {
        // Builds the message as a push would, checks that the first record is text/x-vcard, and
        // parses its UTF-8 payload with ez-vcard.
        NdefMessage message = callback.createNdefMessage(null);
        assertEquals("text/x-vcard", message.getRecords()[0].toMimeType());
        return Ezvcard.parse(new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8)).first();
    }

    @Test
    public void nfcPushGivesNothingBeforeTheFirstSaveThenTheSavedProfileWithCardUrls() throws Exception {
        ActivityController<IdentityActivity> controller = open();
        IdentityActivity identity = controller.get();
        NfcAdapter.CreateNdefMessageCallback callback =
                shadowOf(NfcAdapter.getDefaultAdapter(identity)).getNdefPushMessageCallback();
        // Before the first save the callback gives no message.
        assertNull(callback.createNdefMessage(null));

        fillAndSave(identity, "Jane");
        // The test waits for a message to appear after saving rather than checking right away.
        assertTrue(Phone.waitFor(() -> callback.createNdefMessage(null) != null));
        VCard card = pushed(callback);
        assertEquals("Jane", card.getStructuredName().getGiven());
        assertEquals("Doe", card.getStructuredName().getFamily());
        assertEquals("Acme", card.getOrganization().getValues().get(0));
        assertEquals("Engineer", card.getTitles().get(0).getValue());
        assertEquals(Given.EMAIL, card.getEmails().get(0).getValue());
        assertEquals("555-0100", card.getTelephoneNumbers().get(0).getText());
        // Both photo URLs point at the server's businesscard endpoint for the employee, /front
        // then /back.
        assertEquals(server.host() + "/api/v1/businesscard/" + Given.EMAIL + "/front", card.getPhotos().get(0).getUrl());
        assertEquals(server.host() + "/api/v1/businesscard/" + Given.EMAIL + "/back", card.getPhotos().get(1).getUrl());

        fillAndSave(identity, "Janet");
        // A later save must also change what is pushed.
        assertTrue(Phone.waitFor(() -> "Janet".equals(pushed(callback).getStructuredName().getGiven())));

        // The phone turns; the owner has added a home e-mail to the profile in the contacts app.
        controller.recreate();
        NfcAdapter.CreateNdefMessageCallback turned =
                shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).getNdefPushMessageCallback();
        assertTrue(Phone.waitFor(() -> turned.createNdefMessage(null) != null));
        Uri profileData = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
        ContentValues home = new ContentValues();
        // Writes a home e-mail into the profile's data, under raw contact id 1.
        home.put(Data.RAW_CONTACT_ID, 1);
        home.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        home.put(Email.ADDRESS, "janet@home.test");
        identity.getContentResolver().insert(profileData, home);
        ((TextView) controller.get().findViewById(R.id.tvEmail)).setText("janet@acme.test");
        controller.get().findViewById(R.id.btUploadCard).performClick();
        // The pushed card lists the work e-mail from the form first and the profile's home e-mail
        // second.
        assertTrue(Phone.waitFor(() -> pushed(turned).getEmails().size() == 2));
        assertEquals("janet@acme.test", pushed(turned).getEmails().get(0).getValue());
        assertEquals("janet@home.test", pushed(turned).getEmails().get(1).getValue());
        try (Cursor profiles = identity.getContentResolver().query(Profile.CONTENT_RAW_CONTACTS_URI,
                null, null, null, null)) {
            // Saving again must not add a second profile raw contact.
            assertEquals(1, profiles.getCount());
        }
    }
}
