/*
 * Shows the server's personal contacts grouped under the upper-cased first letter of each name.
 * onResume redraws from the last list held and asks the service for options. The reply, code 614,
 * carries the contacts, which showContacts copies, sorts and regroups into headerList and
 * contacts, the same list and map the adapter reads. Taps open a profile, and in edit mode a left
 * swipe opens the editor; right swipes are never allowed.
 */
package com.sytetix.android.ui.menu.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.DirectoryListView;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.message.OptionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The user's personal contacts, as the server keeps them, by name under their initials: a tap
 * opens the contact's profile, "Add" a new contact. A left swipe is the app's to handle (the
 * call); in edit mode it opens the contact's editor.
 */
public class MenuContactsFragment extends AbstractNavigationFragment implements ContactAdapter.Listener, View.OnClickListener {

    /** The initials shown, and the contacts under each. */
    protected List<String> headerList;
    protected Map<String, List<Contact>> contacts;
    protected ContactAdapter adapter;
    /** In edit mode a left swipe opens the contact's editor. */
    protected boolean editMode;

    /**
     * The last list shown, kept so a resume can redraw at once before the server answers. It
     * starts empty.
     */
    private List<Contact> shown = new ArrayList<Contact>();
    private DirectoryListView listView;
    private View emptyText;
    private TextView editButton;

    @Override
    public AbstractNavigationFragment newInstance() {
        return new MenuContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        setupUi(view);
        return view;
    }

    /** Binds the list and the buttons; a subclass makes the lists and the adapter before. */
    protected void setupUi(View view) {
        // A subclass that built its own adapter keeps it. Otherwise the adapter gets these very
        // list and map, so the clear and refill in showContacts reach it without a new adapter.
        if (adapter == null) {
            headerList = new ArrayList<String>();
            contacts = new LinkedHashMap<String, List<Contact>>();
            // The flags mean calls are allowed and no transfer is in progress, so the call swipe
            // starts enabled.
            adapter = new ContactAdapter(navigationActivity, headerList, contacts, true, false);
        }
        adapter.setListener(this);
        listView = (DirectoryListView) view.findViewById(R.id.contacts_list);
        listView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.contacts_empty);
        editButton = (TextView) view.findViewById(R.id.contacts_edit);
        editButton.setOnClickListener(this);
        view.findViewById(R.id.contacts_add).setOnClickListener(this);
    }

    /** The contacts known so far, and the server's on their way. */
    @Override
    public void onResume() {
        super.onResume();
        showContacts(shown);
        getSytetixApp().getServiceProxy().requestOptions();
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        // Replies that arrive while the fragment has no view are skipped, since showContacts uses
        // emptyText and listView.
        if (messageCode == 614 && getView() != null) {
            showContacts(((OptionResponse) obj).getContacts());
        }
    }

    private void showContacts(List<Contact> list) {
        // The list is copied so sorting never reorders the caller's list, and a null list counts
        // as empty.
        shown = list != null ? new ArrayList<Contact>(list) : new ArrayList<Contact>();
        // String.valueOf turns a null name into the text "null", so such a contact sorts as if
        // named that. The comparison ignores case.
        Collections.sort(shown, (a, b) -> String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName())));
        headerList.clear();
        contacts.clear();
        for (Contact contact : shown) {
            String name = contact.getDisplayName() != null ? contact.getDisplayName().trim() : "";
            // Example: " alice" trims to "alice" and goes under "A", while a blank or null name
            // goes under "#". Headers follow the sorted order because each initial is added when
            // first seen.
            String initial = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase(Locale.getDefault());
            if (!contacts.containsKey(initial)) {
                headerList.add(initial);
                contacts.put(initial, new ArrayList<Contact>());
            }
            contacts.get(initial).add(contact);
        }
        emptyText.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        listView.expandGroupsForHeaders();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.contacts_add) {
            navigationListener.showAddContact();
        } else if (view.getId() == R.id.contacts_edit) {
            // Toggles edit mode and switches the button label between Done and Edit.
            editMode = !editMode;
            editButton.setText(editMode ? R.string.done : R.string.edit);
        }
    }

    @Override
    public void onContactClicked(int groupPosition, int childPosition) {
        navigationListener.showContactProfile(adapter.getChild(groupPosition, childPosition));
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int rowPosition) {
        // A left swipe needs a contact at that position, and either edit mode or the adapter's
        // call swipe being enabled (calls allowed and no transfer).
        return adapter.getChild(groupPosition, rowPosition) != null && (editMode || adapter.isCallSwipeEnabled());
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int rowPosition) {
        return false;
    }

    /** In edit mode, the contact's editor. */
    @Override
    public void onSwipeLeft(int groupPosition, int rowPosition) {
        // Outside edit mode this method does nothing.
        if (editMode) {
            navigationActivity.startActivity(EditContactProfileActivity.class, adapter.getChild(groupPosition, rowPosition), false, false, false);
        }
    }

    @Override
    public void onSwipeRight(int groupPosition, int rowPosition) {
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.menu_contacts);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Contacts";
    }
}
