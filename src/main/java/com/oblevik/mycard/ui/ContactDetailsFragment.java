/*
 * Shows the data rows of one raw contact. onCreateView binds the views, and onActivityCreated then
 * starts a loader that queries the Contacts provider's Data table for the raw contact id in the
 * fragment arguments. onLoadFinished builds a Contact from the cursor, fills or hides each view,
 * and starts ImageResource downloads for the business card images. The email, call and SMS buttons
 * reuse the displayed text to start intents. The notes menu action passes the raw contact id and
 * the shown name to ContactsActivity.
 */
package com.oblevik.mycard.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblevik.mycard.ContactsActivity;
import com.oblevik.mycard.R;
import com.oblevik.mycard.models.Contact;
import com.oblevik.mycard.persistance.ContactDataOperations;
import com.oblevik.mycard.persistance.ContactDataQuery;
import com.oblevik.mycard.util.AppUtil;
import com.oblevik.mycard.util.ViewUtil;

/**
 * This fragment shows the contact data for a given contact.
 */
public class ContactDetailsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument key for the raw contact id. onCreateLoader builds a new query only when the loader
	 * args contain this key.
	 */
	public static final String ARG_RAW_CONTACT_ID = "ContactDetailsFragment.ARG_RAW_CONTACT_ID";
	/**
	 * Loader id passed to initLoader and compared in onLoaderReset.
	 */
	private static final int CONTACT_LOADER_ID = 0;
	/**
	 * Set in onCreateLoader and passed on by the notes action. It stays null when no id argument
	 * was given.
	 */
	private String mRawContactId = null;

	private TextView mName;
	private TextView mCompany;
	private TextView mRole;
	private TextView mEmail;
	private TextView mPhone;
	private TextView mAddress1;
	private TextView mAddress2;
	private TextView mCountry;
	private ImageView mPicture;
	private ImageView mCardFront;
	private ImageView mCardBack;

	private RadioButton mCardTab;
	private RadioButton mLocationTab;

	private ImageButton mSendEmail;
	private ImageButton mSendSMS;
	private ImageButton mStartCall;

	/**
	 * onCreateLoader returns this field. Without an id argument it returns the loader already
	 * held, which is null on first creation.
	 */
	private CursorLoader mContactLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onOptionsItemSelected is not called for the notes action.
		setHasOptionsMenu(true);

		if (getActivity() != null && getActivity().getActionBar() != null) {
			getActivity().getActionBar().show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The notes screen gets the name as mName currently shows it, not a value read from the
		// Contact.
		if (item.getItemId() == R.id.action_notes) {
			((ContactsActivity) getActivity()).showContactNotes(mRawContactId,
					mName.getText().toString());
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment arguments are passed as the loader args, which is where onCreateLoader
		// looks for the id. If a loader with this id already exists, initLoader reuses it instead
		// of creating a new one.
		getLoaderManager().initLoader(CONTACT_LOADER_ID, getArguments(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_contact_details,
				container, false);

		View rootContainer = fragmentView.findViewById(R.id.root_container);

		rootContainer.setBackgroundColor(getResources().getColor(
				R.color.button_fill));

		mPicture = fragmentView.findViewById(R.id.ivPicture);
		mCardFront = fragmentView.findViewById(R.id.ivCardFront);
		mCardBack = fragmentView.findViewById(R.id.ivCardBack);

		mName = fragmentView.findViewById(R.id.tvName);
		mCompany = fragmentView.findViewById(R.id.tvCompany);
		mRole = fragmentView.findViewById(R.id.tvRole);
		mEmail = fragmentView.findViewById(R.id.tvEmail);
		mPhone = fragmentView.findViewById(R.id.tvPhone);
		mAddress1 = fragmentView.findViewById(R.id.tvAddress1);
		mAddress2 = fragmentView.findViewById(R.id.tvAddress2);
		mCountry = fragmentView.findViewById(R.id.tvCountry);

		mStartCall = fragmentView.findViewById(R.id.btnCall);
		mSendEmail = fragmentView.findViewById(R.id.btnEmail);
		mSendSMS = fragmentView.findViewById(R.id.btnSMS);

		// the phone text is shown as "T. <number>", so the prefix is cut off
		mStartCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// substring(3) drops "T. " from the displayed text; without a number the button is
				// hidden.
				startCall(mPhone.getText().toString().substring(3));
			}
		});

		mSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// EXTRA_EMAIL takes an array of addresses. Its single entry is whatever text
				// mEmail shows at the time of the click.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail.getText()
						.toString() });
				startActivity(Intent.createChooser(intent, "Send Email"));
			}
		});

		mSendSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the same "T. " prefix as the call button. The SMS button is hidden along
				// with the phone when there is no number.
				sendSMS(mPhone.getText().toString().substring(3));
			}
		});

		return fragmentView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (args != null && args.containsKey(ARG_RAW_CONTACT_ID)) {
			String contactId = args.getString(ARG_RAW_CONTACT_ID);
			mRawContactId = contactId;
			Log.d("MyCard", "Contact has lookup key: " + contactId);
			// Selects every row of this raw contact whose MIME type is one of seven kinds: name,
			// organization, email, phone, postal address, photo or website. The seven IN
			// placeholders match the seven type arguments that follow the id.
			mContactLoader = new CursorLoader(getActivity(),
					ContactsContract.Data.CONTENT_URI,
					ContactDataQuery.CONTACT_DATA_PROJECTION,
					"raw_contact_id = ? AND mimetype IN (?, ?, ?, ?, ?, ?, ?)",
					new String[] { contactId,
								   StructuredName.CONTENT_ITEM_TYPE,
								   Organization.CONTENT_ITEM_TYPE,
								   Email.CONTENT_ITEM_TYPE,
								   Phone.CONTENT_ITEM_TYPE,
								   StructuredPostal.CONTENT_ITEM_TYPE,
								   Photo.CONTENT_ITEM_TYPE,
								   Website.CONTENT_ITEM_TYPE},
					null);
		}

		return mContactLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// ContactDataOperations merges the rows into one Contact. Each optional part below is then
		// shown or hidden depending on whether it is null.
		Contact contact = ContactDataOperations.fromDataCursor(data);
		Log.i("MyCard", "Contact: " + contact);

		mName.setText(contact.getFullName());

		if (contact.company != null) {
			mCompany.setText(contact.company.name);
			mCompany.setVisibility(View.VISIBLE);
		} else {
			// A view hidden here shows again when a later load has its value.
			ViewUtil.invisible(mCompany);
		}

		if (contact.role != null) {
			mRole.setText(contact.role.name);
			mRole.setVisibility(View.VISIBLE);
		} else {
			ViewUtil.invisible(mRole);
		}

		mEmail.setText(contact.email);

		if (contact.phone != null) {
			// The listeners strip this prefix with substring(3). For example, phone 5551234 is
			// shown as "T. 5551234", and 5551234 is what gets dialled.
			mPhone.setText(String.format("T. %s", contact.phone));
			mPhone.setVisibility(View.VISIBLE);
			mStartCall.setVisibility(View.VISIBLE);
			mSendSMS.setVisibility(View.VISIBLE);
		} else {
			// Hiding both buttons together with the phone means their listeners never run on text
			// that lacks the three-character prefix.
			ViewUtil.invisible(mPhone, mStartCall, mSendSMS);
		}

		if (contact.address != null) {
			mAddress1.setText(contact.address.toUSFormat());
		} else {
			ViewUtil.invisible(mAddress1, mAddress2, mCountry);
		}

		// An empty photo blob counts as no photo, so the current image is kept.
		if (contact.photo != null && contact.photo.length > 0) {
			mPicture.setImageBitmap(ViewUtil.fromBlob(contact.photo));
		}

		// The URL at index 0 feeds mCardFront and the one at index 1 feeds mCardBack. Each one
		// that is present is downloaded on its own task.
		if (contact.businessCardUrls[0] != null) {
			// onPostExecute runs on the main thread, so the bitmap can be set here. A null result
			// from a failed download leaves the image as it was.
			ImageResource downloadFrontCard = new ImageResource() {
				@Override
				protected void onPostExecute(Bitmap image) {
					super.onPostExecute(image);
					if (image != null) {
						mCardFront.setImageBitmap(image);
					}
				}
			};
			downloadFrontCard.execute(contact.businessCardUrls[0]);
		}

		if (contact.businessCardUrls[1] != null) {
			ImageResource downloadBackCard = new ImageResource() {
				@Override
				protected void onPostExecute(Bitmap image) {
					super.onPostExecute(image);
					if (image != null) {
						mCardBack.setImageBitmap(image);
					}
				}
			};
			downloadBackCard.execute(contact.businessCardUrls[1]);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == CONTACT_LOADER_ID) {
			mContactLoader = null;
		}
	}

	/**
	 * ACTION_CALL places the call directly. The number is appended to the tel: scheme exactly as
	 * cut from the text.
	 */
	private void startCall(String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		this.getActivity().startActivity(intent);
	}

	private void sendSMS(String phone) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
		this.getActivity().startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (AppUtil.isRunningOnEmulator()) {
			return;
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.commit();
	}
}
