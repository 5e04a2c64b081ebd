/*
 * Shows and edits the user's own contact card, kept as one Gson-serialized User JSON string under
 * USER_OBJECT in private shared preferences. The text fields and the two image views are filled
 * from that JSON at start by loadLocalUser and again on each resume by loadPictures. Any edit or
 * picture pick reveals the save button, whose updateContact writes the fields and photos back to
 * the JSON and then, through saveProfile, to the phone's profile raw contact. Three cursor
 * loaders, chained in onLoadFinished, read that profile's raw id, its data rows and its lookup
 * key; loadVCard uses the key to fetch the profile vCard and add business-card photos. The vCard
 * goes out by NFC push, SMS and email send a separate hand-built vCard file, and Bluetooth hands
 * the form's card to another activity.
 */
package com.oblevik.mycard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.CreateNdefMessageCallback;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.provider.Telephony.Sms;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblevik.mycard.api.MyCardAPI;
import com.oblevik.mycard.models.Contact;
import com.oblevik.mycard.models.Role;
import com.oblevik.mycard.models.User;
import com.oblevik.mycard.models.serialization.ContactParcelable;
import com.oblevik.mycard.models.serialization.JsonAddress;
import com.oblevik.mycard.models.serialization.SettingsCompany;
import com.oblevik.mycard.persistance.ContactDataOperations;
import com.oblevik.mycard.persistance.ContactDataQuery;
import com.oblevik.mycard.persistance.Settings;
import com.oblevik.mycard.ui.SelectPictureDialogFragment;
import com.oblevik.mycard.ui.SharingPickerDialogFragment;
import com.oblevik.mycard.util.AppUtil;
import com.oblevik.mycard.util.CursorUtil;
import com.oblevik.mycard.util.IOUtil;
import com.oblevik.mycard.util.ViewUtil;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.json.JSONException;

/**
 * Implements LoaderCallbacks so the loader manager reports the three profile queries back here,
 * and CreateNdefMessageCallback so the NFC adapter asks this activity for a message when a push
 * starts.
 */
public class IdentityActivity extends Activity implements LoaderCallbacks<Cursor>,
        CreateNdefMessageCallback {

    /**
     * Profile content URI with a "data" segment appended. CONTACT_DATA_LOADER reads the profile's
     * data rows from it, and saveProfile passes it as the target of its batch.
     */
    private static final Uri PROFILE_DATA_URI = Uri.withAppendedPath(Profile.CONTENT_URI, "data");
    /**
     * Set from the index the sharing picker reports on a click, then read by shareIdentity as an
     * ordinal into SharingMethod.values().
     */
    private int mSharingMethod;
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, so each must stay distinct.
     */
    private static final int PROFILE_LOADER = 0;
    private static final int CONTACT_DATA_LOADER = 1;
    private static final int PROFILE_CONTACT_LOADER = 2;
    /**
     * Request code for the full-size camera capture. PICK_IMAGE and TAKE_THUMBNAIL in
     * onActivityResult are the other two picture results, which set the avatar.
     */
    private static final int TAKE_PICTURE = 4;
    /**
     * Preferences key of the single JSON-serialized User record that every stored read and write
     * in this class goes through.
     */
    private static final String USER_OBJECT = "USER_OBJECT";

    private TextView mPhone;
    private TextView mRole;
    private TextView mLastName;
    private TextView mFirstName;
    private TextView mEmail;
    private TextView mCompany;
    private TextView mAddress;
    /**
     * Raw contact id of the profile, 0 until PROFILE_LOADER finds a row. saveProfile copies it
     * into the card's _id and passes whether it is non-zero to createOrUpdate.
     */
    private long mRawProfileId;
    /**
     * Aggregate contact id of the profile, used as the _ID filter of PROFILE_CONTACT_LOADER to
     * fetch the lookup key.
     */
    private long mContactId;
    /**
     * Profile vCard text with the business-card photos added, filled by loadVCard;
     * createNdefMessage and createIdentityVCardUri send or write this text.
     */
    private String mProfileVCard;
    /**
     * Stays null until PROFILE_CONTACT_LOADER returns a row. While it is null loadVCard returns
     * false, so no NFC message can be built.
     */
    private String mProfileLookupKey = null;
    private ImageView mPicture;
    private ImageView ivCard;
    private TextView mTakePicture;
    private Button btUploadCard;
    private SharedPreferences prefs;

    /**
     * Avatar and card bitmaps picked or captured in this session. updateContact re-encodes each
     * one into the stored JSON when it is not null.
     */
    private Bitmap userPhotoBitmap;
    private Bitmap userCardPhoto;
    /**
     * File URI the camera is told to write into. captureCardPhoto sets it before the capture
     * starts, and the TAKE_PICTURE result reads the image back from it.
     */
    private Uri imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PROFILE_LOADER starts the chain: once a profile row arrives, onLoadFinished starts the
        // data and lookup-key loaders, which need the ids it reads.
        this.getLoaderManager().initLoader(PROFILE_LOADER, savedInstanceState, this);

        setContentView(R.layout.activity_identity);

        // Every USER_OBJECT read and write in this class uses this preferences instance, so it
        // must be set before loadLocalUser runs below.
        prefs = getSharedPreferences(Settings.SETTINGS_FILE, MODE_PRIVATE);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Setup the app icon
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        this.mCompany = findViewById(R.id.tvCompany);
        this.mEmail = findViewById(R.id.tvEmail);
        this.mFirstName = findViewById(R.id.tvFirstname);
        this.mLastName = findViewById(R.id.tvLastname);
        this.mRole = findViewById(R.id.tvRole);
        this.mPhone = findViewById(R.id.tvPhone);
        // The address is stored as userFaxnumber and written into the vCard ADR line.
        this.mAddress = findViewById(R.id.tvAddress);
        this.mTakePicture = findViewById(R.id.tvTakePicture2);
        this.btUploadCard = findViewById(R.id.btUploadCard);
        this.btUploadCard.setVisibility(View.INVISIBLE);

        this.mPicture = findViewById(R.id.ivPicture2);
        this.ivCard = findViewById(R.id.ivCard);

        this.mPicture.setClickable(false);

        // Tapping the card image starts the full-size camera capture. The save button is shown at
        // once, before any result arrives.
        this.ivCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureCardPhoto(view);
                btUploadCard.setVisibility(View.VISIBLE);
            }
        });

        // The watchers are added before loadLocalUser, so its setText calls also fire them and
        // make the save button visible whenever a stored user exists.
        addTextChangeListeners();
        loadLocalUser();
        // Fills whichever image view loadLocalUser left without an image with its placeholder
        // drawable.
        checkForNullImages();

        // The avatar opens the picture dialog, whose request codes PICK_IMAGE and TAKE_THUMBNAIL
        // onActivityResult handles.
        this.mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPictureDialogFragment newFragment = new SelectPictureDialogFragment();
                newFragment.show(getFragmentManager(), "select_picture");
                btUploadCard.setVisibility(View.VISIBLE);
            }
        });

        // Save writes the form to the stored JSON and to the phone profile, then hides the button
        // until the next change.
        this.btUploadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContact();
                btUploadCard.setVisibility(View.INVISIBLE);

            }
        });

        // The push callback is registered only when the device has an NFC adapter; at push time
        // createNdefMessage supplies the vCard.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
        }
    }

    /**
     * Reloads both images from the stored JSON on every resume, then gives each view that is still
     * empty its placeholder.
     */
    protected void onResume() {
        loadPictures();
        checkForNullImages();
        super.onResume();
    }

    /**
     * Only RESULT_OK results change anything. In the two avatar cases bitmap holds the new
     * picture, and userCardPhoto holds the card from the camera case.
     */
    protected void onActivityResult(int requestCode, int responseCode, Intent i) {
        Bitmap bitmap = null;
        if (responseCode == RESULT_OK) {
            switch (requestCode) {
                case SelectPictureDialogFragment.PICK_IMAGE:
                    // Get the Image from data
                    Uri selectedImage = i.getData();
                    // Asks the media provider for the file-path column of the picked image, then
                    // decodes the file found at that path.
                    String[] filePathColumn = {
                            MediaStore.Images.Media.DATA
                    };

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        // Move to first row
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String imgDecodableString = cursor.getString(columnIndex);
                        cursor.close();
                        // The decoded picture is kept in userPhotoBitmap and also written to the
                        // JSON at once, so the pick is stored even if save is never pressed.
                        bitmap = BitmapFactory.decodeFile(imgDecodableString);
                        userPhotoBitmap = bitmap;
                        saveUserPhoto(bitmap);
                    }
                    break;

                case SelectPictureDialogFragment.TAKE_THUMBNAIL:
                    if (i != null) {
                        Bundle extras = i.getExtras();
                        Object bitmapObject = extras.get("data");
                        // The camera's thumbnail arrives in the "data" extra. It is scaled to
                        // exactly 100 by 100 pixels without filtering, whatever its original
                        // aspect ratio.
                        bitmap = Bitmap.createScaledBitmap((Bitmap) bitmapObject, 100, 100, false);
                        userPhotoBitmap = bitmap;
                        saveUserPhoto(bitmap);
                    }
                    break;

                case TAKE_PICTURE:
                    // The camera wrote the full image to imageUri. It is read back through the
                    // content resolver and stored as the card photo.
                    getContentResolver().notifyChange(imageUri, null);
                    ContentResolver cr = getContentResolver();
                    try {
                        Bitmap cardBitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
                        userCardPhoto = cardBitmap;
                        if (cardBitmap != null) {
                            saveCardPhoto(cardBitmap);
                        }
                    } catch (IOException e) {
                        Toast.makeText(IdentityActivity.this, "Failed to load image", Toast.LENGTH_LONG).show();
                        Log.e("Camera", e.toString());
                    }
                    break;
            }

            // Sets the avatar from this result and the card from the session's card bitmap, then
            // hides the "take picture" hint.
            mPicture.setImageBitmap(bitmap);
            ivCard.setImageBitmap(userCardPhoto);
            mTakePicture.setVisibility(View.INVISIBLE);

        }
        super.onActivityResult(requestCode, responseCode, i);
    }

    /**
     * Gives each of the seven fields a watcher whose only effect is to show the save button on any
     * text change. The before and after hooks do nothing.
     */
    private void addTextChangeListeners() {

        this.mCompany.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mRole.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                btUploadCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void checkForNullImages() {
        // A view counts as empty according to hasImage. A view already showing a placeholder is
        // left alone.
        if (!hasImage(this.mPicture)) mPicture.setImageResource(R.drawable.avatar);
        if (!hasImage(this.ivCard)) ivCard.setImageResource(R.drawable.id_card);
    }

    /**
     * A view has an image when it has a drawable and, if that drawable is a BitmapDrawable, its
     * bitmap is not null. Any other kind of drawable counts as an image.
     */
    private boolean hasImage(ImageView view) {
        boolean hasImage = false;
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            hasImage = true;
        }
        if (hasImage && drawable instanceof BitmapDrawable) {
            hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
        }
        return hasImage;
    }

    /**
     * Reads the stored User, or starts a new one when the key is absent, sets userCard to the
     * Base64 PNG of the image and writes the JSON back with apply, which saves asynchronously. The
     * guard tests the userCardPhoto field rather than the argument, so that field must already be
     * set, as onActivityResult does just before.
     */
    private void saveCardPhoto(Bitmap image) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        // Starting from the stored record keeps every other field; only userCard is replaced.
        if (prefs.contains(USER_OBJECT)) {
            String json = prefs.getString(USER_OBJECT, "");
            User user = gson.fromJson(json, User.class);

            if (userCardPhoto != null) {
                user.userCard = convertBitmapTo64(image);
            }

            json = gson.toJson(user);
            editor.putString(USER_OBJECT, json);
            editor.apply();

        } else {
            User user = new User();

            if (userCardPhoto != null) {
                user.userCard = convertBitmapTo64(image);
            }

            String json = gson.toJson(user);

            editor.putString(USER_OBJECT, json);
            editor.apply();
        }
    }
    /**
     * Same read-modify-write as saveCardPhoto, but for userPhoto. Its guard tests userPhotoBitmap,
     * which onActivityResult sets to the same bitmap just before the call.
     */
    private void saveUserPhoto(Bitmap image) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        if (prefs.contains(USER_OBJECT)) {
            String json = prefs.getString(USER_OBJECT, "");
            User user = gson.fromJson(json, User.class);

            if (userPhotoBitmap != null) {
                user.userPhoto = convertBitmapTo64(image);
            }

            json = gson.toJson(user);
            editor.putString(USER_OBJECT, json);
            editor.apply();

        } else {
            User user = new User();

            if (userPhotoBitmap != null) {
                user.userPhoto = convertBitmapTo64(image);
            }

            String json = gson.toJson(user);

            editor.putString(USER_OBJECT, json);
            editor.apply();
        }
    }

    /**
     * Points EXTRA_OUTPUT at a fixed Pic.jpg in the external storage root, so each capture
     * overwrites the last. The same URI is kept in imageUri for reading the result.
     */
    public void captureCardPhoto(View view) {
        Intent intentImageCapture  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
        intentImageCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        startActivityForResult(intentImageCapture, TAKE_PICTURE);
    }

    /**
     * PNG is lossless, so the quality value of 100 is ignored. Base64.DEFAULT inserts line breaks.
     * The decoders use DEFAULT too and accept them.
     */
    private String convertBitmapTo64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Decodes the Base64 PNGs in the stored JSON back into both image views. A null field leaves
     * its view as it was.
     */
    private void loadPictures() {
        Gson gson = new Gson();
        if (prefs.contains(USER_OBJECT)) {
            String json = prefs.getString(USER_OBJECT, "");
            User user = gson.fromJson(json, User.class);

            if (user.userPhoto != null) {
                byte[] photoByte = Base64.decode(user.userPhoto.getBytes(), Base64.DEFAULT);
                mPicture.setImageBitmap(BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length));
            }

            if (user.userCard != null) {
                byte[] photoByte = Base64.decode(user.userCard.getBytes(), Base64.DEFAULT);
                ivCard.setImageBitmap(BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length));
            }
        }
    }
    /**
     * Copies all seven text fields into the stored User, or a new one, re-encodes this session's
     * photos when present and saves the JSON. It then writes the same form to the phone profile.
     */
    private void updateContact() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = null;

        // Starting from the stored record keeps photos saved in earlier sessions when this session
        // picked none.
        if (prefs.contains(USER_OBJECT)) {
            json = prefs.getString(USER_OBJECT, "");
            User userObject = gson.fromJson(json, User.class);
            userObject.companyName = mCompany.getText().toString();
            userObject.userEmail = mEmail.getText().toString();
            userObject.firstName = mFirstName.getText().toString();
            userObject.lastName = mLastName.getText().toString();
            userObject.userRole = mRole.getText().toString();
            userObject.userPhoneNumber = mPhone.getText().toString();
            userObject.userFaxnumber = mAddress.getText().toString();

            if (userPhotoBitmap != null)
                userObject.userPhoto = convertBitmapTo64(userPhotoBitmap);

            if (userCardPhoto != null)
                userObject.userCard = convertBitmapTo64(userCardPhoto);

            json = gson.toJson(userObject);
            prefsEditor.putString(USER_OBJECT, json);
            prefsEditor.apply();
        }
        else {
            User userObject = new User();
            userObject.companyName = mCompany.getText().toString();
            userObject.userEmail = mEmail.getText().toString();
            userObject.firstName = mFirstName.getText().toString();
            userObject.lastName = mLastName.getText().toString();
            userObject.userRole = mRole.getText().toString();
            userObject.userPhoneNumber = mPhone.getText().toString();
            userObject.userFaxnumber = mAddress.getText().toString();

            if (userPhotoBitmap != null)
                userObject.userPhoto = convertBitmapTo64(userPhotoBitmap);

            if (userCardPhoto != null)
                userObject.userCard = convertBitmapTo64(userCardPhoto);

            json = gson.toJson(userObject);
            prefsEditor.putString(USER_OBJECT, json);
            prefsEditor.apply();
        }
        // saveProfile builds its card from the views, not from the JSON queued just above.
        saveProfile();
        btUploadCard.setVisibility(View.INVISIBLE);
    }

    /**
     * The card as the identity form shows it, with the company's address from the settings. Saving
     * writes it to the phone's profile, and the Bluetooth share sends it.
     */
    private Contact cardContact() throws JSONException {
        Contact card = new Contact();
        card.firstName = mFirstName.getText().toString();
        card.lastName = mLastName.getText().toString();
        card.email = mEmail.getText().toString();
        card.phone = mPhone.getText().toString();
        card.role = new Role();
        card.role.name = mRole.getText().toString();
        // The company is first built from the preferences, then its name is replaced with the
        // form's company text.
        card.company = new SettingsCompany(prefs);
        card.company.name = mCompany.getText().toString();
        // The address text is handed to JsonAddress.parseAddress; callers of this method catch the
        // JSONException it declares.
        card.address = JsonAddress.parseAddress(mAddress.getText().toString());
        return card;
    }

    /**
     * Writes the card to the phone's profile, which the NFC push reads: the first save inserts the
     * profile raw contact, later saves update its rows.
     */
    private void saveProfile() {
        try {
            Contact card = cardContact();
            // Before any profile exists this sets _id to "0".
            card._id = String.valueOf(mRawProfileId);
            getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    ContactDataOperations.createOrUpdate(PROFILE_DATA_URI, card, mRawProfileId != 0));
            // The profile loader is restarted to read the saved profile.
            getLoaderManager().restartLoader(PROFILE_LOADER, null, this);
        } catch (Exception e) {
            Log.e("MyCard", "Could not save the profile: " + e.getMessage());
        }
    }
    /**
     * Sets each field from the stored User and decodes non-empty photo strings into the views.
     * With no stored user it only shows a toast, and the fields keep their layout text.
     */
    private void loadLocalUser() {
        Gson gson = new Gson();
        String json = null;

        if (prefs.contains(USER_OBJECT)) {
            json = prefs.getString(USER_OBJECT, "");
            User userObject = gson.fromJson(json, User.class);
            mCompany.setText(userObject.companyName);
            mEmail.setText(userObject.userEmail);
            mFirstName.setText(userObject.firstName);
            mLastName.setText(userObject.lastName);
            mRole.setText(userObject.userRole);
            mPhone.setText(userObject.userPhoneNumber);
            mAddress.setText(userObject.userFaxnumber);

            if (userObject.userPhoto != null && !userObject.userPhoto.equals("")) {
                byte[] photoByte = Base64.decode(userObject.userPhoto.getBytes(), Base64.DEFAULT);
                mPicture.setImageBitmap(BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length));
            }

            if (userObject.userCard != null && !userObject.userCard.equals("")) {
                byte[] photoByte = Base64.decode(userObject.userCard.getBytes(), Base64.DEFAULT);
                ivCard.setImageBitmap(BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length));
            }
        }
        else {
            Toast.makeText(IdentityActivity.this, "No user data found on device", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds a vCard 3.0 file by hand from the current field texts and returns its file URI.
     * Unlike mProfileVCard, it holds no photo.
     */
    private Uri createVCFFile() throws IOException {
        String imagePath = null;

        if (prefs.contains(USER_OBJECT)) {
            Gson gson = new Gson();
            String json = prefs.getString(USER_OBJECT, "");
            User userObject = gson.fromJson(json, User.class);

            if (userObject.userPhoto != null) {
                imagePath = userObject.userPhoto;
            }
        }

        // Named "Last,First.vcf" in the app's external files directory. Sharing again with the
        // same names overwrites the file, since FileWriter truncates.
        File vCardFile = new File(this.getExternalFilesDir(null),mLastName.getText().toString() + "," + mFirstName.getText().toString() + ".vcf");
        FileWriter fw = new FileWriter(vCardFile);
        try {
            // Each property is one CRLF-terminated line, with values written straight from the
            // views.
            fw.write("BEGIN:VCARD\r\n");
            fw.write("VERSION:3.0\r\n");
            fw.write("N:" + mLastName.getText().toString() + ";" + mFirstName.getText().toString() + "\r\n");
            fw.write("FN:" + mFirstName.getText().toString() + " " + mLastName.getText().toString() + "\r\n");
            fw.write("ORG:" + mCompany.getText().toString() + "\r\n");
            fw.write("TITLE:" + mRole.getText().toString() + "\r\n");
            fw.write("TEL;TYPE=WORK,VOICE:" + mPhone.getText().toString() + "\r\n");
            // ADR has seven semicolon-separated parts. The two empty leading parts are the post
            // office box and the extended address, so the field text lands in the street part.
            fw.write("ADR;TYPE=WORK:;;" + mAddress.getText().toString() + "\r\n");
            fw.write("EMAIL;TYPE=PREF,INTERNET:" + mEmail.getText().toString() + "\r\n");
            fw.write("END:VCARD\r\n");
        } finally {
            // Closing in finally releases the file even when a write throws; the exception still
            // reaches the caller.
            fw.close();
        }

        return Uri.fromFile(vCardFile);
    }

    /**
     * Sends the vCard file as an ACTION_SEND stream with MIME type text/x-vcard, aimed at the
     * default SMS app when one is set. The intent starts only if some activity resolves it;
     * otherwise the failure is only logged.
     */
    private void composeMMS(String message, Uri vCardFile, Bitmap vCardImage) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String defaultMms = Sms.getDefaultSmsPackage(this);
        if (defaultMms != null) {
            sendIntent.setPackage(defaultMms);
        }
        sendIntent.setType("text/x-vcard");
        sendIntent.putExtra("sms_body", "Hello");
        sendIntent.putExtra(Intent.EXTRA_STREAM, vCardFile);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra("subject", message);
        Log.d("MyCard", "MMS compose uri: " + vCardFile.toString());

        if (sendIntent.resolveActivity(this.getPackageManager()) != null) {
            Log.d("MyCard", "Starting intent" + sendIntent.toString());
            Log.d("MyCard", "Intent extras: " + sendIntent.getExtras());
            Log.d("MyCard", "Intent class: " + sendIntent.getClass().getName());
            startActivity(sendIntent);
        } else {
            Log.e("MyCard", "Could not resolve activity");
        }
    }

    /**
     * Shows a chooser over apps that take a text/html ACTION_SEND, with the message as subject and
     * the vCard file as stream. If none exist, a toast says so.
     */
    private void composeEmail(String message, Uri vCardFile, Bitmap vCardImage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        intent.putExtra(Intent.EXTRA_STREAM, vCardFile);
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(IdentityActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mSharingMethod is used as an ordinal into SharingMethod.values(). A value outside that range
     * throws an index error, which is not caught here. Only IOException from file writing is
     * caught, and told to the user.
     */
    private void shareIdentity() {
        // For a first name "Jo" and a last name "Ray" this gives "Jo Ray's contact information",
        // used as the subject of either send.
        String vCardMessage =
                mFirstName.getText().toString() + " " +
                        mLastName.getText().toString() + "'s contact information";
        try {
            SharingPickerDialogFragment.SharingMethod share =
                    SharingPickerDialogFragment.SharingMethod.values()[mSharingMethod];
            Log.d("MyCard", "Picked sharing method: " + mSharingMethod +
                    ": " + share.toString());
            // Both cases write a fresh vCard file first, so the attachment reflects the form as it
            // stands; any other method does nothing.
            switch (share) {
                case SHARE_SMS:
                    Uri mmsVCFile = createVCFFile();
                    composeMMS(vCardMessage, mmsVCFile, userCardPhoto);
                    break;
                case SHARE_EMAIL:
                    Log.d("MyCard", "Sharing via Email");
                    Uri contactVCFile = createVCFFile();
                    composeEmail(vCardMessage, contactVCFile, userCardPhoto);
                    break;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Toast.makeText(IdentityActivity.this, "Could not write the contact file.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes mProfileVCard to "First Last.vcf", in external storage or in the app's files
     * directory, and returns its file URI. For the internal file it sets read and write access for
     * all users, since ownerOnly is false, and throws IOException if either change fails. For
     * external storage it calls AppUtil.checkExternalMedia after writing.
     */
    private Uri createIdentityVCardUri(boolean external) throws IOException {
        File vcardFile;
        File outdir = null;
        if (external) {
            outdir = Environment.getExternalStorageDirectory();
        } else {
            outdir = this.getFilesDir();
        }
        vcardFile =
                new File(outdir, this.mFirstName.getText() + " " + this.mLastName.getText() + ".vcf");
        IOUtil.writeToFile(vcardFile, this.mProfileVCard);
        if (!external) {
            if (!vcardFile.setWritable(true, false)) {
                throw new IOException("Could not set writeable attribute on file \"" +
                        vcardFile.getAbsolutePath() + "\"");
            }
            if (!vcardFile.setReadable(true, false)) {
                throw new IOException("Could not set readable attribute on file \"" +
                        vcardFile.getAbsolutePath() + "\"");
            }
        } else {
            AppUtil.checkExternalMedia();
        }
        Log.d("MyCard", "VCard contents: " + IOUtil.readTextFile(vcardFile));
        // File.toURL gives a file: URL, which is parsed back into a Uri.
        Uri uri = Uri.parse(vcardFile.toURL().toString());
        Log.d("MyCard", "VCard uri: " + uri.toString());
        return uri;
    }

    /**
     * Reads the profile's vCard from the contacts provider by lookup key as UTF-8 text, adds the
     * business-card photos and stores the result in mProfileVCard. It returns false when the key
     * is null, when the provider gives no descriptor, or on any IOException, including one from
     * adding the photos.
     */
    private boolean loadVCard() {
        if (this.mProfileLookupKey == null) {
            Log.d("MyCard", "loadVCard(): Profile lookup key is null");
            return false;
        }
        Uri profileVCardUri =
                Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, this.mProfileLookupKey);
        Log.d("MyCard", "profile VCard uri: " + profileVCardUri.toString());
        try {
            AssetFileDescriptor assetFd =
                    getContentResolver().openAssetFileDescriptor(profileVCardUri, "r");
            if (assetFd == null) return false;
            FileInputStream fis = assetFd.createInputStream();
            this.mProfileVCard = IOUtil.readStream(fis, "UTF-8");
            IOUtil.close(fis);
            // mProfileVCard is first replaced with the provider's text, so the photos are added to
            // a fresh copy on each load and never twice to the same text.
            this.mProfileVCard = addBusinessCardsToVCardString(mProfileVCard);
        } catch (IOException ioe) {
            Log.e("MyCard", "loadVCard(): " + ioe.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Parses the first vCard in the text with ez-vcard and adds two PNG photo properties built
     * from MyCardAPI.businessCardFront and businessCardBack for the host and email settings. It
     * then writes the card back out as vCard 3.0. Without an email setting the text comes back
     * unchanged.
     */
    private String addBusinessCardsToVCardString(String vCardString) throws IOException {
        VCard vCard = null;
        String employeeEmail = Settings.getValue(this, Settings.SETTING_EMAIL, null);
        String apiHost = Settings.getValue(this, Settings.SETTING_HOST, null);
        if (employeeEmail == null) {
            Log.e("MyCard", "Employee ID setting missing");
            return vCardString;
        }
        vCard = Ezvcard.parse(vCardString).first();
        vCard.addPhoto(new Photo(MyCardAPI.businessCardFront(apiHost, employeeEmail),
                ImageType.PNG));
        vCard.addPhoto(new Photo(MyCardAPI.businessCardBack(apiHost, employeeEmail),
                ImageType.PNG));
        StringWriter strWriter = new StringWriter();
        // Closing the StringWriter first does not stop the later VCardWriter close from writing
        // into it, because StringWriter.close has no effect and its text stays readable.
        VCardWriter vCardWriter = new VCardWriter(strWriter, VCardVersion.V3_0);
        try {
            vCardWriter.write(vCard);
        } finally {
            strWriter.close();
            vCardWriter.close();
        }
        return strWriter.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_identity, menu);
        return true;
    }

    /**
     * Exchange opens the SMS or email picker and shares on the pick. Browse and business-card
     * start their activity through init, and the two Bluetooth items return startBluetooth's
     * result directly, skipping the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        Class<?> init = null;

        if (id == R.id.action_exchange) {
            Log.d("IdentityActivity", "exchange called with id : " + id);

            SharingPickerDialogFragment smsEmailFragment = new SharingPickerDialogFragment();
            final IdentityActivity activity = this;

            smsEmailFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index is stored first because shareIdentity reads it as the
                    // SharingMethod ordinal. Indices 0 and 1 both share; any other index is only
                    // stored.
                    activity.mSharingMethod = which;
                    if (which == 0) {
                        shareIdentity();
                    }
                    if (which == 1) {
                        shareIdentity();
                    }
                }
            });
            smsEmailFragment.show(getFragmentManager(), "IdentityActivity");
        } else if (id == R.id.action_browse_cards) {

            Log.d("IdentityActivity", "browse cards called with id : " + id);
            init = ContactsActivity.class;
        } else if (id == R.id.action_business_card) {
            init = IdentityBusinessCard.class;
        } else if (id == R.id.action_share_bluetooth) {
            return startBluetooth(BluetoothActivity.BTLE_MODE_PERIPHERAL);
        } else if (id == R.id.action_receive_bluetooth) {
            return startBluetooth(BluetoothActivity.BTLE_MODE_CENTRAL);
        }

        if (init != null) {
            Intent i = new Intent(this, init);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the Bluetooth LE exchange in the given mode with the card as the form shows it. The
     * advertised name carries the card's initials.
     */
    private boolean startBluetooth(String mode) {
        try {
            Contact card = cardContact();
            // Takes the first character of each name, or nothing for an empty name: "Jo" and "Ray"
            // give "JR", and "Jo" alone gives "J". It is set on Application before
            // BluetoothActivity starts.
            Application.contactNameInitials = (card.firstName.isEmpty() ? "" : card.firstName.substring(0, 1))
                    + (card.lastName.isEmpty() ? "" : card.lastName.substring(0, 1));
            startActivity(new Intent(this, BluetoothActivity.class)
                    .putExtra(BluetoothActivity.EXTRA_BTLE_MODE, mode)
                    .putExtra(BluetoothActivity.EXTRA_PROFILE, new ContactParcelable(card)));
        } catch (JSONException e) {
            Log.e("MyCard", "Could not read the card: " + e.getMessage());
        }
        // Always reports the item as handled, even when the card could not be built.
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PROFILE_LOADER:
                // Only non-deleted raw contacts of the "com.oblevik" account type are
                // selected.
                return new CursorLoader(this, Profile.CONTENT_RAW_CONTACTS_URI,
                        ContactDataQuery.PROFILE_PROJECTION,
                        RawContacts.DELETED + " <> ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                        new String[] {
                                "1", "com.oblevik"
                        }, null);
            case CONTACT_DATA_LOADER:
                // Selects the profile's rows for its raw id, ordered by IS_PRIMARY descending so
                // primary rows come before the others.
                return new CursorLoader(this, PROFILE_DATA_URI, ContactDataQuery.CONTACT_DATA_PROJECTION,
                        "raw_contact_id = ?", new String[] {
                        String.valueOf(this.mRawProfileId)
                }, Data.IS_PRIMARY + " DESC");
            case PROFILE_CONTACT_LOADER:
                // Asks for only the lookup key of the profile contact with the id read by
                // PROFILE_LOADER.
                return new CursorLoader(this, Profile.CONTENT_URI, new String[] {
                        Profile.LOOKUP_KEY
                }, Profile._ID + " = ?", new String[] {
                        String.valueOf(this.mContactId)
                }, null);
            default:
                return null;
        }
    }

    /**
     * Returns early on an already-closed cursor. The loader owns the cursor and closes it, so it can
     * hand the same cursor on again when the activity is recreated.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data.isClosed()) {
            return;
        }
        switch (loader.getId()) {
            case PROFILE_LOADER:
                Log.i("MyCard", "onLoadFinished(PROFILE_LOADER): Cursor count: " + data.getCount());
                boolean hasProfile = data.moveToFirst();
                // If there exists a profile, obtain the profile raw id.
                if (hasProfile) {
                    this.mRawProfileId = CursorUtil.getLong(data, RawContacts._ID);
                    this.mContactId = CursorUtil.getLong(data, RawContacts.CONTACT_ID);
                    // Both follow-up loaders start only once the ids are known; initLoader reuses
                    // a loader that already exists for the same id.
                    this.getLoaderManager().initLoader(CONTACT_DATA_LOADER, null, this);
                    this.getLoaderManager().initLoader(PROFILE_CONTACT_LOADER, null, this);
                } else {
                    Log.d("MyCard", "onLoadFinished(): User has no profile.");
                }
                break;
            case CONTACT_DATA_LOADER:
                Contact profileContact = ContactDataOperations.fromDataCursor(data);
                // Only the photo from the profile data is used here; it replaces the avatar view's
                // image.
                if (profileContact.photo != null) {
                    mPicture.setImageBitmap(ViewUtil.fromBlob(profileContact.photo));
                }
                break;
            case PROFILE_CONTACT_LOADER:
                if (data.moveToFirst()) {
                    // With the key set, loadVCard can reach the profile vCard. It is loaded here
                    // first and loaded again at each NFC push.
                    this.mProfileLookupKey = CursorUtil.getString(data, Profile.LOOKUP_KEY);
                    if (!loadVCard()) {
                        Log.d("MyCard", "onloadFinished(PROFILE_CONTACT_LOADER): Could not load vcard");
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        if (loadVCard()) {
            NdefMessage msg = new NdefMessage(
                    new NdefRecord[] {
                            NdefRecord.createMime("text/x-vcard", mProfileVCard.getBytes(Charset.forName("UTF-8")))
                    });
            Log.d("MyCard", "NdefMessage: " + msg.toString());
            return msg;
        } else {
            Log.d("MyCard", "VCard data could not be loaded");
            return null;
        }
    }
}
