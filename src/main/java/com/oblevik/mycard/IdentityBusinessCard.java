/*
 * Shows both sides of the user's business card by downloading each side as an image and saving a
 * copy in the app's files directory. onCreate reads the host, the employee identifier and the auth
 * token from Settings, then starts the front download and then the back download. Each download's
 * callback sets its own ImageView and writes its own file, so the two share only those three
 * fields.
 */
package com.oblevik.mycard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.oblevik.mycard.api.MyCardAPI;
import com.oblevik.mycard.persistance.Settings;
import com.oblevik.mycard.ui.ImageResource;
import com.oblevik.mycard.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class IdentityBusinessCard extends Activity {

    private String mHost;
    /**
     * Filled from the email setting, and both card URLs are built from it.
     */
    private String mEmployeeId;
    private String mAuthToken;
    private ImageView mCardFront;
    private ImageView mCardBack;


    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card);

        mCardFront = findViewById(R.id.iv_card_front);
        mCardBack = findViewById(R.id.iv_card_back);

        // All three default to null when the setting is absent, and they are passed on unchecked.
        mHost = Settings.getValue(this, Settings.SETTING_HOST, null);
        mEmployeeId = Settings.getValue(this, Settings.SETTING_EMAIL, null);
        mAuthToken = Settings.getValue(this, Settings.SETTING_AUTH_TOKEN, null);

        downloadBusinessCardFront();
        downloadBusinessCardBack();
    }

    private void downloadBusinessCardFront() {
        ImageResource barcodeDownload = new ImageResource() {
            // A null bitmap, for example from a failed download, leaves the view and the saved
            // file untouched.
            @Override protected void onPostExecute(final Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap == null)
                    return;

                mCardFront.setBackground(new BitmapDrawable(getResources(), bitmap));

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encodes the decoded image as JPEG at quality 100. These bytes, not the
                // downloaded ones, are what gets saved.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] photo = stream.toByteArray();
                IOUtil.close(stream);

                try {
                    // Kept in the app's files dir; the back has a file of its own.
                    IOUtil.writeToFile(new File(getFilesDir(), "barcode.png"), photo);
                } catch (IOException e) {
                    // A failed write is only printed, and the image stays shown.
                    e.printStackTrace();
                }
            }
        };



        String barcodeUrl = MyCardAPI.businessCardFront(mHost, mEmployeeId);
        // The token travels as the second argument, next to the URL.
        barcodeDownload.execute(barcodeUrl, mAuthToken);
    }

    private void downloadBusinessCardBack() {
        ImageResource barcodeDownload = new ImageResource() {
            // Same steps as the front, with the back view and a file name of its own.
            @Override protected void onPostExecute(final Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap == null)
                    return;

                mCardBack.setBackground(new BitmapDrawable(getResources(), bitmap));

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] photo = stream.toByteArray();
                IOUtil.close(stream);

                try {
                    IOUtil.writeToFile(new File(getFilesDir(), "barcode_back.png"), photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };



        String barcodeUrl = MyCardAPI.businessCardBack(mHost, mEmployeeId);
        barcodeDownload.execute(barcodeUrl, mAuthToken);
    }
}
