package com.oblevik.mycard.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks how the card is shared; the listener gets the picked position, which is the ordinal of
 * its {@link SharingMethod}.
 */
public class SharingPickerDialogFragment extends DialogFragment {

    /**
     * The order must match the item labels below, SMS then E-mail, since the listener maps the
     * position to an ordinal.
     */
    public enum SharingMethod { SHARE_SMS, SHARE_EMAIL }

    private DialogInterface.OnClickListener mListener;

    /**
     * Must be set before the dialog is created, because onCreateDialog hands it to the builder.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Exchange")
                .setItems(new String[] { "SMS", "E-mail" }, mListener)
                .create();
    }
}
