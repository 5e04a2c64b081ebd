/*
 * Lets the user view and edit the note row of one raw contact. onCreateView reads the raw contact
 * id from the arguments before it starts the loader, because onCreateLoader binds that field into
 * its selection. The load result sets mHasNote and fills the text box. Saving builds an update
 * when a note row is known to exist and an insert otherwise, then applies it as one batch through
 * the content resolver.
 */
package com.oblevik.mycard.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblevik.mycard.R;
import com.oblevik.mycard.util.CursorUtil;

import java.util.ArrayList;
import java.util.Collections;

public class ContactNotesFragments extends Fragment
	implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument keys for the raw contact id and for the name shown as the heading.
	 */
	public static String ARG_RAW_CONTACT_ID = "raw_contact_id";
	public static String ARG_CONTACT_NAME = "contact_name";
	private String mRawContactId = null;
	private EditText mNote = null;
	/**
	 * True once a note row is known to exist, either from the load or from a successful save. It
	 * picks update over insert in onClickSave.
	 */
	private boolean mHasNote = false;

	/**
	 * Closes the hosting activity without saving, so any edited text is discarded.
	 */
	public void onClickCancel(View view) {
		if (mRawContactId == null) {
			Log.d("MyCard", "No raw contact id finishing");
			getActivity().finish();
		}
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_contact_notes, container,
			false);

		// Kept so the anonymous listeners can call the fragment's click methods.
		final ContactNotesFragments fragments = this;

		fragmentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragments.onClickCancel(v);
			}
		});
		fragmentView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragments.onClickSave(v);
			}
		});
		mNote = fragmentView.findViewById(R.id.et_note);

		// Must come before initLoader below, because onCreateLoader reads mRawContactId for its
		// selection.
		if (getArguments() != null && getArguments().containsKey(ARG_RAW_CONTACT_ID)) {
			mRawContactId = getArguments().getString(ARG_RAW_CONTACT_ID);
			Log.d("MyCard", "Contact notes: " + mRawContactId);
		}

		if (getArguments() != null && getArguments().containsKey(ARG_RAW_CONTACT_ID)) {
			TextView contactName = fragmentView.findViewById(R.id.tv_contact_name);
			contactName.setText(getArguments().getString(ARG_CONTACT_NAME));
		}

		// No args are passed, so the loader takes the id from the field set above.
		getLoaderManager().initLoader(0, null, this);

		return fragmentView;
	}

	public void onClickSave(View view) {

		// Without a raw contact id there is no row to attach the note to, so saving only logs.
		if (mRawContactId == null) {
			Log.d("MyCard", "Raw contact id is null");
			return;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();

		// An insert when a note already exists would add another note row, so the flag routes that
		// case to the update.
		if (mHasNote) {
			ops.addAll(createUpdateOperations());
		} else {
			ops.addAll(createInsertOperations());
		}

		try {
			getActivity().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops);
			// After the first successful insert, later saves update the same row.
			mHasNote = true;
		} catch (Exception e) {
			Log.e("MyCard", "Could not save note: " + e.getLocalizedMessage());
			Toast.makeText(getActivity(), "Could not save the note.", Toast.LENGTH_SHORT).show();
		}
	}

	private ArrayList<ContentProviderOperation> createInsertOperations()
	{
		// The new Data row is tied to the raw contact by RAW_CONTACT_ID and marked as a note by
		// its MIME type. The text goes in DATA1.
		ContentProviderOperation.Builder op =
			ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
				.withValue(Note.DATA1, mNote.getText().toString())
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);

		return new ArrayList<>(Collections.singletonList(op.build()));
	}

	private ArrayList<ContentProviderOperation> createUpdateOperations()
	{
		// withExpectedCount(1) makes the batch throw when zero or several note rows match.
		String selection = String.format("%s = ? AND %s = ?",
			ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE);
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
			.withValue(Note.DATA1, mNote.getText().toString())
			.withSelection(selection, new String[]{mRawContactId, Note.CONTENT_ITEM_TYPE})
			.withExpectedCount(1);
		return new ArrayList<>(Collections.singletonList(op.build()));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Uses the same selection as the update and projects only DATA1, the note text.
		String selection = String.format("%s = ? AND %s = ?",
			ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE);
		return new CursorLoader(getActivity(),
				ContactsContract.Data.CONTENT_URI,
				new String[]{ Note.DATA1 },
				selection,
				new String[]{mRawContactId, Note.CONTENT_ITEM_TYPE},
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// moveToFirst is false on an empty cursor, so with no note the flag is false and the text
		// box keeps its content. With several note rows only the first is shown.
		mHasNote = data.moveToFirst();
		if (!mHasNote) {
			return;
		}
		mNote.setText(CursorUtil.getString(data, Note.DATA1));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
