/*
 * The item position doubles as the request code: item 0, Gallery, equals PICK_IMAGE and opens the
 * image picker on external media; any other item starts the camera.
 */
package com.oblevik.mycard.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Lets the user take the profile picture from the gallery (request code 0) or from the camera's
 * thumbnail (request code 1); the result goes to the activity's onActivityResult.
 */
public class SelectPictureDialogFragment extends DialogFragment {

    public static final int PICK_IMAGE = 0;
    public static final int TAKE_THUMBNAIL = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(new String[] { "Gallery", "Camera" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item index, so the order of the labels must match the two
                        // constants.
                        if (which == PICK_IMAGE) {
                            getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
                        } else {
                            // No output location is passed, so the camera returns only its small
                            // preview image in the result.
                            getActivity().startActivityForResult(
                                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_THUMBNAIL);
                        }
                    }
                })
                .create();
    }
}
