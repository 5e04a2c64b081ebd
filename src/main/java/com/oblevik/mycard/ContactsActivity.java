/*
 * Shows a contacts screen whose single fragment container holds, in turn, a contact list, one
 * contact's details or one contact's notes. onCreate hides the action bar, wires the search box so
 * each edit rebuilds the list from the box text, and then shows an unfiltered list. The activity
 * keeps the last search term it applied, so the list fragment is re-filtered only when the term
 * changes. Details and notes fragments are built fresh from a contact id, and notes also from a
 * name.
 */
package com.oblevik.mycard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.oblevik.mycard.ui.ContactDetailsFragment;
import com.oblevik.mycard.ui.ContactNotesFragments;
import com.oblevik.mycard.ui.ContactsListFragment;

public class ContactsActivity extends Activity {

    private EditText mSearch;
    /**
     * Last term handed to the list. It is null until the first edit, so the first non-null term
     * always counts as new.
     */
    private String mLastSearchTerm = null;


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every item of the inflated menu unhandled here.
        return false;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        ActionBar bar = getActionBar();
        if (bar != null)
            bar.hide();

        mSearch = findViewById(R.id.et_search);
        mSearch.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            // Every change, deletions included, searches for the text now in the box; empty shows
            // all contacts.
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                Log.i("MyCard", "Search term: " + mSearch.getText().toString());
                showContactList(mSearch.getText().toString());
            }

            @Override public void afterTextChanged(final Editable s) {

            }

        });

        // With a null term the list gets no search argument and mLastSearchTerm stays null.
        showContactList(null);
    }

    public void showContactList(String searchTerm) {
        String contactlist = ContactsListFragment.class.getSimpleName();
        // The tag is the class's simple name, so a list fragment put in the container by an
        // earlier call is found and reused instead of being duplicated.
        ContactsListFragment listFrag = (ContactsListFragment) getFragmentManager().findFragmentByTag(contactlist);
        if (listFrag == null)
            listFrag = new ContactsListFragment();

        // Example: after "ab", typing "abc" passes "abc" on. Clearing the box passes "", which
        // also differs and is applied. Sending the same term again skips the update, yet the
        // transaction below still runs.
        if (searchTerm != null && !searchTerm.equals(mLastSearchTerm)) {
            // A new fragment takes the term through its arguments; one the activity holds, shown or
            // kept by the back stack, is updated directly.
            if (listFrag.getActivity() == null) {
                Bundle args = new Bundle();
                args.putString(ContactsListFragment.ARG_SEARCH_TERM, searchTerm);
                listFrag.setArguments(args);
            } else
                listFrag.updateSearch(searchTerm);
            mLastSearchTerm = searchTerm;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.contacts_fragment_container, listFrag, contactlist);
        // Every call pushes a back stack entry, whether or not the term changed.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showContactDetails(String identifier) {
        String name = ContactDetailsFragment.class.getSimpleName();
        ContactDetailsFragment detailsFrag = new ContactDetailsFragment();

        // A null id ends here with a log line and no transaction.
        if (identifier == null) {
            Log.d("MyCard", "Trying to show contact details without valid id");
            return;
        }

        Bundle args = new Bundle();
        args.putString(ContactDetailsFragment.ARG_RAW_CONTACT_ID, identifier);
        detailsFrag.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.contacts_fragment_container, detailsFrag, name);
        // This replace is not added to the back stack.
        ft.commit();
    }

    public void showContactNotes (String identifier, String name) {
        String tag = ContactNotesFragments.class.getSimpleName();
        if (identifier == null) {
            Log.d("MyCard", "Attempting to show contact notes with no id");
            return;
        }

        ContactNotesFragments contactNotesFrag = new ContactNotesFragments();
        Bundle args = new Bundle();
        args.putString(ContactNotesFragments.ARG_RAW_CONTACT_ID, identifier);
        // The name is stored as given, null included.
        args.putString(ContactNotesFragments.ARG_CONTACT_NAME, name);
        contactNotesFrag.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.contacts_fragment_container, contactNotesFrag, tag);
        ft.commit();

    }


}
