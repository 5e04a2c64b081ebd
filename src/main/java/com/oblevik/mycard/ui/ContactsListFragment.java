/*
 * Lists contacts from their structured-name data rows and marks those with a business card.
 * onActivityCreated starts only the business card loader. Its result becomes a set of raw contact
 * ids whose website URL ends in "front" or "back", which is handed to the adapter before the name
 * loader is restarted. The name loader lists every name row, or filters rows with LIKE on a search
 * term that comes once from the arguments or later from updateSearch. ContactItemAdapter draws
 * each row with a colored initial badge and a letter heading that appears only when the initial
 * changes. A tap passes the row's raw contact id to ContactsActivity.
 */
package com.oblevik.mycard.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblevik.mycard.ContactsActivity;
import com.oblevik.mycard.R;
import com.oblevik.mycard.util.CursorUtil;
import com.oblevik.mycard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This fragment lists all the contacts with MyCard
 */
public class ContactsListFragment extends Fragment
	implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Argument key for a search term given before the list loads. onCreateLoader reads it and then
	 * removes it.
	 */
	public static final String ARG_SEARCH_TERM = "searchTerm";
	public static final String TAG = "ContactList";
	/**
	 * Loader ids that onCreateLoader and onLoadFinished switch on.
	 */
	private static final int CONTACT_DETAILS_LOADER_ID = 1;
	private static final int BUSINESS_CARD_LOADER = 2;
	// These are the Contacts columns that we will retrieve
	private static final String[] DETAILS_PROJECTION = {
			Data._ID,
			Data.RAW_CONTACT_ID,
			Data.MIMETYPE,
			StructuredName.DISPLAY_NAME,
			StructuredName.GIVEN_NAME,
			StructuredName.MIDDLE_NAME,
			StructuredName.FAMILY_NAME,
			StructuredName.PHONETIC_FAMILY_NAME,
			StructuredName.PHONETIC_GIVEN_NAME,
			StructuredName.PHONETIC_MIDDLE_NAME
	};
	/**
	 * Name columns used for the filter, the sort order and the any-name condition. getSearchLoader
	 * supplies one pattern argument per entry.
	 */
	private static final String[] STRUCTURED_NAME_SEARCH_COLS = {
		StructuredName.DISPLAY_NAME,
		StructuredName.GIVEN_NAME,
		StructuredName.MIDDLE_NAME,
		StructuredName.FAMILY_NAME,
		StructuredName.PHONETIC_FAMILY_NAME,
		StructuredName.PHONETIC_GIVEN_NAME,
		StructuredName.PHONETIC_MIDDLE_NAME
	};
	private static final String SORT_CONTACTS_BY =
			StringUtil.join(", ", Arrays.asList(STRUCTURED_NAME_SEARCH_COLS)) + " DESC";
	private static final String ANY_NAME_EXPR =
		CursorUtil.anyValue(Arrays.asList(STRUCTURED_NAME_SEARCH_COLS));
	// Defines a variable for the search string
	private String mSearchTerm = null;
	// The cursor columns that are bound to the list item views
	private static final String[] FROM_COLUMNS = {StructuredName.DISPLAY_NAME};

	// The list item views that receive the Cursor column contents
	private static final int[] TO_IDS = {R.id.tvName};

	// An adapter that binds the result Cursor to the ListView
	private SimpleCursorAdapter mCursorAdapter;
	private HashMap<String, String> businessCards = new HashMap<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only the card loader starts here. The name loader is started from its onLoadFinished, so
		// the adapter has the card set before name rows are bound.
		getLoaderManager().initLoader(BUSINESS_CARD_LOADER, null, this);

		// The palette colors are fed to the generator, and every getView call takes the next one
		// for a badge.
		ColorGenerator gen = new ColorGenerator(5, ColorGenerator.CYCLE);
		int[] colors = getActivity().getResources().getIntArray(R.array.contact_list_palette);
		gen.addColors(colors);

		// Created with no cursor. The name loader's result is swapped in later, and one generator
		// is shared by all rows.
		mCursorAdapter = new ContactItemAdapter(
				getActivity(),
				R.layout.list_item_contacts,
				null,
				FROM_COLUMNS,
				TO_IDS,
				0,
				gen);

		// Looked up in the activity's view hierarchy rather than in this fragment's own view.
		ListView contactsList = getActivity().findViewById(R.id.contacts_list);
		contactsList.setOnItemClickListener(this);
		contactsList.setAdapter(mCursorAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts_list, container,
				false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

		switch (loaderId) {
		case CONTACT_DETAILS_LOADER_ID:
			{
				if (getArguments() != null) {
					// A term passed while the fragment was not added is taken once; later terms
					// come from updateSearch.
					mSearchTerm = getArguments().getString(ARG_SEARCH_TERM, mSearchTerm);
					getArguments().remove(ARG_SEARCH_TERM);
				}

				// A null or empty term lists every contact.
				if (mSearchTerm == null || mSearchTerm.isEmpty()) {
					return getAllContactsLoader();
				}

				return getSearchLoader(mSearchTerm);
			}

		case BUSINESS_CARD_LOADER:
			return getBusinessCardLoader();

		default:
			return null;
		}
	}

	private CursorLoader getSearchLoader(String userInput)
	{
		// Three conditions: the row is a structured name, the shared name condition holds, and the
		// LIKE clause from CursorUtil over the name columns matches.
		String selection = String.format(
			"( %s = ? ) AND ( %s ) AND ( %s )",
			Data.MIMETYPE,
			ANY_NAME_EXPR,
			CursorUtil.sqlWhere(STRUCTURED_NAME_SEARCH_COLS, " LIKE ", false));

		// "%%" is a literal percent sign in format, so "ann" becomes "%ann%" and matches anywhere
		// in a column.
		String searchExpr = String.format("%%%s%%", userInput);
		ArrayList<String> selectionArgs = new ArrayList<>();
		// Arguments follow the order of the placeholders: the MIME type first, then one copy of
		// the pattern per name column.
		selectionArgs.add(StructuredName.CONTENT_ITEM_TYPE);
		selectionArgs.addAll(StringUtil.repeat(searchExpr, STRUCTURED_NAME_SEARCH_COLS.length));

		return new CursorLoader(
			getActivity(),
			Data.CONTENT_URI,
			DETAILS_PROJECTION,
			selection,
			selectionArgs.toArray(new String[selectionArgs.size()]),
			SORT_CONTACTS_BY
		);
	}

	private CursorLoader getAllContactsLoader()
	{
		// The same conditions as the search without the LIKE clause, so only the MIME type is
		// bound.
		return new CursorLoader(
				getActivity(),
				Data.CONTENT_URI,
				DETAILS_PROJECTION,
				String.format("%s = ? AND ( %s )", Data.MIMETYPE, ANY_NAME_EXPR),
				new String[] {StructuredName.CONTENT_ITEM_TYPE},
				SORT_CONTACTS_BY);
	}

	private CursorLoader getBusinessCardLoader() {
		// Reads the raw contact id and URL of every website row that has a URL. onLoadFinished
		// decides which of them are business cards.
		return new CursorLoader(
				getActivity(),
				Data.CONTENT_URI,
				new String[] {Data.RAW_CONTACT_ID, Data.DATA1},
				String.format("%s = ? AND %s IS NOT NULL", Data.MIMETYPE, Data.DATA1),
				new String[] {Website.CONTENT_ITEM_TYPE},
				null
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case BUSINESS_CARD_LOADER:

			// Rebuilt in full for each result, so a contact whose card row is removed loses its
			// mark.
			HashSet<String> businessCard = new HashSet<>();

			// A cursor handed on again, when the list is shown anew, is read from its start.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String rawContactId = CursorUtil.getString(cursor, Data.RAW_CONTACT_ID);
				String websiteUrl = CursorUtil.getString(cursor, Data.DATA1);
				// The query already excludes null DATA1, so only an empty URL is skipped here. For
				// example, a URL ending in "/card/front" marks that raw contact.
				if (!websiteUrl.isEmpty() &&
					(websiteUrl.endsWith("front") || websiteUrl.endsWith("back"))) {
					businessCard.add(rawContactId);
				}
			}

			((ContactItemAdapter) mCursorAdapter).setBusinessCards(businessCard);
			// restartLoader queries the list again with the current term, also when the fragment
			// is added again.
			getLoaderManager().restartLoader(CONTACT_DETAILS_LOADER_ID, null, this);
			break;

		case CONTACT_DETAILS_LOADER_ID:
			// The loader still owns the old cursor. swapCursor hands it back without closing it.
			mCursorAdapter.swapCursor(cursor);
			break;

		default:
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A reset from either loader clears the list's cursor.
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long rowID) {
		// List positions map one to one onto cursor rows, so the tapped row is read straight from
		// the adapter's cursor.
		Cursor cursor = mCursorAdapter.getCursor();
		if (cursor.moveToPosition(position)) {
			((ContactsActivity) getActivity()).showContactDetails(
					CursorUtil.getString(cursor, Data.RAW_CONTACT_ID)
			);
		}
	}

	/**
	 * The restart makes onCreateLoader build a fresh query from this field.
	 */
	public void updateSearch(String searchTerm) {
		mSearchTerm = searchTerm;
		getLoaderManager().restartLoader(CONTACT_DETAILS_LOADER_ID, null, this);
	}

	/**
	 * A custom adapter for the contact list
	 *
	 * This adapter handles visibility of the alphabetical letter to be displayed.
	 * Given a number of contact entries listed like so:
	 *
	 * Lena Jordan
	 * Mark Cole
	 * Mark Miles
	 * Rita Porter
	 *
	 * The adapter decides which lines should show the letter to be annotated
	 *
	 * L    Lena Jordan
	 * M    Mark Cole
	 *      Mark Miles
	 * R    Rita Porter
	 *
	 */
	static class ContactItemAdapter extends SimpleCursorAdapter {

		private LayoutInflater mInflater;
		private int mLayout;
		/**
		 * Raw contact ids that have a business card. setBusinessCards replaces the whole set.
		 */
		private HashSet<String> businessCards = new HashSet<>();
		private ColorGenerator mGen;

		ContactItemAdapter(Context context, int layout, Cursor c,
							String[] from, int[] to, int flags, ColorGenerator gen) {
			super(context, layout, c, from, to, flags);
			mLayout = layout;
			mInflater = LayoutInflater.from(context);
			mGen = gen;
		}

		/**
		 * Does its own binding. It moves the cursor to the row, inflates a view or reuses one
		 * through its ViewHolder, and decides the letter heading by comparing this row's initial
		 * with the previous row's.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = super.getCursor();

			// If the position cannot be reached, convertView is returned as it was passed in.
			if (cursor.moveToPosition(position)) {
				Map<String, String> contactRow = CursorUtil.getRowAsMap(cursor);
				Log.d("MyCard", "Contact row: " + contactRow);

				final ViewHolder holder;

				if (convertView == null) {
					convertView = mInflater.inflate(mLayout, null);
					holder = new ViewHolder();
					holder.letter = convertView.findViewById(R.id.tvLetter);
					holder.initial = convertView.findViewById(R.id.tvInitial);
					holder.card = convertView.findViewById(R.id.ivCard);
					holder.name = convertView.findViewById(R.id.tvName);
					// Storing the holder as the tag lets reused views skip the findViewById
					// lookups.
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String name = getName(cursor);

				// A name can be empty when a given or family name is empty rather than null.
				String initial = name != null && !name.isEmpty() ? name.substring(0, 1) : "";
				// Reading the previous row moves the shared cursor, so the next step moves it back
				// before the raw contact id is read.
				String before = position > 0 && cursor.moveToPosition(position - 1) ? getName(cursor) : null;
				cursor.moveToPosition(position);

				// For example, "Mark Cole" followed by "Mark Miles" both give "M", so the second
				// row hides its letter. The first row always shows it.
				if (position > 0 && initial.equals(before != null && !before.isEmpty() ? before.substring(0, 1) : "")) {
					holder.letter.setVisibility(View.INVISIBLE);
				} else {
					holder.letter.setVisibility(View.VISIBLE);
				}


				String rawContactId = CursorUtil.getString(cursor, Data.RAW_CONTACT_ID);

				holder.letter.setText(initial);
				holder.initial.setText(initial);

				// Each bind takes the next color from the shared generator.
				holder.initial.getBackground().setColorFilter(mGen.next(), PorterDuff.Mode.SRC_IN);

				holder.card.setVisibility(businessCards.contains(rawContactId) ? View.VISIBLE : View.INVISIBLE);

				holder.name.setText(name);


			}
			return convertView;
		}

		/**
		 * The row's display name; with none it falls back to given and family names, each
		 * replaced by its phonetic form when null.
		 */
		private static String getName(Cursor cursor) {
			String name = CursorUtil.getString(cursor, StructuredName.DISPLAY_NAME);

			if (name == null || name.isEmpty()) {
				String firstName = CursorUtil.getString(cursor, StructuredName.GIVEN_NAME);
				String lastName = CursorUtil.getString(cursor, StructuredName.FAMILY_NAME);

				if (firstName == null) {
					firstName = CursorUtil.getString(cursor, StructuredName.PHONETIC_GIVEN_NAME);
				}

				if (lastName == null) {
					lastName = CursorUtil.getString(cursor, StructuredName.PHONETIC_FAMILY_NAME);
				}

				// When both the given and family names stay null, the result is null, even if the
				// display name was an empty string. Given null and family "Cole" gives "Cole".
				if (firstName != null && lastName != null) {
					name = String.format("%s %s", firstName, lastName);
				} else if (lastName == null) {
					name = firstName;
				} else if (lastName != null) {
					name = lastName;
				}
			}
			return name;
		}

		/**
		 * Called from onLoadFinished just before the name loader restarts, so the rows bound
		 * afterwards see the new set.
		 */
		public void setBusinessCards(HashSet<String> businessCards) {
			this.businessCards = businessCards;
		}

		@SuppressWarnings("UnusedDeclaration")
		static class ViewHolder {
			TextView letter;
			TextView initial;
			ImageView card;
			TextView name;
		}
	}
}
