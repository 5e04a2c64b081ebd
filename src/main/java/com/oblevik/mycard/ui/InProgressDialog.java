package com.oblevik.mycard.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A dialog showing a message beside a spinner while a step is in progress.
 */
public class InProgressDialog extends DialogFragment {

    private String mMessage;

    /**
     * Call this before the dialog is shown; onCreateDialog reads the message only when it builds
     * the dialog.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(mMessage);
        return dialog;
    }
}
