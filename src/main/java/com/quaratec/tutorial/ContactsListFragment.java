/*
 * Lists the device's contacts so the user can pick whom to invite, and marks contacts whose email
 * already belongs to an app user. getNameEmailDetails reads the contacts provider on a background
 * thread and hands the result to contactsAvailable on the UI thread. contactsAvailable sorts the
 * list, shows it in a RecyclerView, builds email and phone position maps, and then queries Parse
 * users by email. The contacts list is shared by the adapter, the maps, the select-all toggle and
 * the public selection and removal methods. The maps hold indices from load time, so they must be
 * rebuilt after contacts changes.
 */
package com.quaratec.tutorial;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.Utils;
import com.quaratec.views.DividerItemDecoration;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsListFragment extends Fragment {

    public static final String TAG = "ContactsListFragment";

    /**
     * Prefix for Dlog tags; DEBUG_THIS below is passed as the flag to every Dlog call here.
     */
    public static final String CLASS_NAME = ContactsListFragment.class.getSimpleName();
    private static final boolean DEBUG_THIS = false;
    private static final boolean DEBUG_METHOD_CALLS = false;

    private RecyclerView listView;
    ProgressBar progressBar;
    private ContactsAdapter contactsAdapter;
    /**
     * Replaced in full by contactsAvailable. It starts empty, so the first onCreateView triggers a
     * load.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Maps an email to its index in contacts. Duplicate emails keep the last index, because put
     * overwrites: the same email at 0 and 3 maps to 3.
     */
    private Map<String, Integer> emailPositionMap = new HashMap<>();
    private Map<String, Integer> phonePositionMap = new HashMap<>();
    /**
     * State of the select-all toggle, flipped on each tap of tvSelectAll.
     */
    private boolean isAllSelected;

    /**
     * Runs on the UI thread with the freshly read list. The list is sorted before the maps are
     * built, so map indices match adapter positions. The maps must exist before
     * checkWhichEmailsExist, because its callback looks positions up in them.
     */
    private void contactsAvailable(List<Contact> items) {
        // sort lexicographically
        Collections.sort(items, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                try {
                    // Compares lowercased names, so "Alice" sorts before "bob" even though 'b' <
                    // 'A' is false by raw code points.
                    return lhs.toString().compareTo(rhs.toString());
                } catch (Exception e) {
                    Dlog.e(CLASS_NAME + ".contactsAvailable()", "Exception: " + e.getMessage(),
                            DEBUG_THIS);
                    // Any exception from toString makes lhs count as smaller, and sorting goes on
                    // instead of failing.
                    return -1;
                }
            }
        });
        contacts = items;

        // A new adapter is created for the new list, and notifyDataSetChanged then redraws it.
        contactsAdapter = new ContactsAdapter();
        listView.setAdapter(contactsAdapter);
        contactsAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        mapMails();
        mapPhones();
        checkWhichEmailsExist();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reports this screen view to analytics on every view creation.
        Utils.trackThisFragmentWithGA(getActivity(), this);

        View v = FontUtil.inflate(inflater, R.layout.fragment_friends_list_in_tutorial, container, false);

        listView = (RecyclerView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation((LinearLayoutManager.VERTICAL));
        listView.setLayoutManager(mLayoutManager);
        listView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), 1);
        listView.addItemDecoration(itemDecoration);

        // If contacts survived from an earlier view, for example after the fragment's view was
        // recreated, they are rebound with a new adapter instead of being queried again.
        if (contacts.isEmpty()) {
            getNameEmailDetails();
        } else {
            contactsAdapter = new ContactsAdapter();
            listView.setAdapter(contactsAdapter);
        }

        final TextView selectAll = (TextView) v.findViewById(R.id.tvSelectAll);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is toggled first so select applies the new state. The label then shows
                // the opposite action, so "Unselect all" appears once everything is selected.
                isAllSelected = !isAllSelected;
                select(isAllSelected);
                if (isAllSelected) {
                    Utils.trackThisEventWithGA(getActivity(),
                            getString(R.string.ga_category_contacts_list_fragment),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_unselect_all));
                    selectAll.setText("Unselect all");
                } else {
                    Utils.trackThisEventWithGA(getActivity(),
                            getString(R.string.ga_category_contacts_list_fragment),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_select_all));
                    selectAll.setText("Select all");
                }
            }
        });

        return v;
    }

    /**
     * Contacts already using the app keep their flag untouched. The adapter can still be null if
     * select-all is tapped before loading finishes, so the null check prevents a crash.
     */
    private void select(boolean isAllSelected) {
        for (Contact contact : contacts) {
            if (!contact.isAlreadyInApplication()) {
                contact.setIsSelected(isAllSelected);
            }
        }
        if (contactsAdapter != null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Must be called after onCreateView has set progressBar. For each contact row it runs two more
     * queries, one for emails and one for phones, filtered by the contact's _ID.
     */
    public void getNameEmailDetails() {
        progressBar.setVisibility(View.VISIBLE);

        // get list of contacts on a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // getActivity is null once the fragment is detached, in which case nothing is
                // read.
                if (getActivity() != null) {
                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            null, null, null, null);
                    final List<Contact> items = new ArrayList<>();

                    // Rows are read only when the contacts cursor has at least one row, and
                    // contactsAvailable is called either way.
                    if (cur.getCount() > 0) {
                        while (cur.moveToNext()) {
                            String id = cur.getString(
                                    cur.getColumnIndex(ContactsContract.Contacts._ID));
                            // query for emails
                            Cursor cur1 = cr.query(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            // query for phone numbers
                            Cursor cur2 = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);


                            // Each loop keeps only the values of its last row. A contact with two
                            // emails ends up with the second one, and a name from the phone rows
                            // overrides one from the email rows.
                            String name = null;
                            String email = null;
                            String phoneNumber = null;
                            while (cur1.moveToNext()) {
                                //to get the contact names
                                name = cur1.getString(cur1.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                email = cur1.getString(cur1.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Email.DATA));
                            }

                            while (cur2.moveToNext()) {
                                //to get the contact names
                                name = cur2.getString(cur2.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                phoneNumber = cur2.getString(cur2.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.DATA));
                            }

                            cur1.close();
                            cur2.close();
                            // A contact with neither an email nor a phone row leaves name null and
                            // is skipped, as is one whose name is only whitespace.
                            if (!TextUtils.isEmpty(name) && name.trim().length() > 0) {
                                // The contact's own URI is kept. The adapter appends the photo
                                // directory to it to load the avatar.
                                Uri uri = ContentUris.withAppendedId(
                                        ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
                                Contact contact = new Contact(name, phoneNumber, email, uri);
                                items.add(contact);
                            }
                        }
                    }

                        // The activity is checked again because it may have gone during the slow
                        // queries; if it has, the results are dropped.
                        if (getActivity() != null) {
                            // back on the UI thread, notify the listview
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactsAvailable(items);
                                }
                            });
                        }
                    cur.close();

                }
            }
        });
        thread.start();
    }

    /**
     * Indices count every contact, including those without email, so they line up with
     * contacts.get(position).
     */
    private void mapMails() {
        int position = 0;
        for (Contact contact : contacts) {
            if (contact.getEmail() != null) {
                emailPositionMap.put(contact.getEmail(), position);
            }
            position++;
        }
    }

    /**
     * Same scheme as mapMails, keyed by phone number; a repeated number keeps the last index.
     */
    private void mapPhones() {
        int position = 0;
        for (Contact contact : contacts) {
            if (contact.getPhone() != null) {
                phonePositionMap.put(contact.getPhone(), position);
            }
            position++;
        }
    }

    /**
     * Sends every non-null email in one whereContainedIn query on the user class. If the query
     * fails, no contact is marked.
     */
    private void checkWhichEmailsExist() {
        List<String> emails = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getEmail() != null) {
                emails.add(contact.getEmail());
            }
        }

        // find emails that already exist in application
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn("email", emails);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> emailList, ParseException e) {
                if (e == null) {
                    setupExistUsers(emailList);
                }
            }
        });
    }

    /**
     * Each returned user's email is turned back into a contact index through emailPositionMap.
     * That contact is flagged, which hides its checkbox on the next bind.
     */
    private void setupExistUsers(List<ParseUser> emailList) {
        for (ParseUser user : emailList) {
            String email = user.getEmail();
            if (email != null) {
                int emailPosition = emailPositionMap.get(email);
                Contact contact = contacts.get(emailPosition);
                contact.setIsAlreadyInApplication(true);
            }
        }
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns only contacts that are selected and not already app users. The non-short-circuit &
     * still evaluates both sides, with the same result as &&.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> selection = new ArrayList<>();
        for (Contact contact : contacts) {
            boolean isSelected = contact.isSelected();
            if (!contact.isAlreadyInApplication() & isSelected) {
                selection.add(contact);
            }
        }
        return selection;
    }

    /**
     * Iterates over a copy so removing from contacts does not break the iteration. A selected
     * contact with both phone and email is removed here, whichever kind was handled. remove
     * matches by identity, because Contact does not override equals.
     */
    public void removeSelectedPhoneContacts() {
        List<Contact> result = new ArrayList<>(contacts);
        for (Contact contact : result) {
            boolean isSelected = contact.isSelected();
            if (contact.getPhone() != null & isSelected) {
                contacts.remove(contact);
            }
        }
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors removeSelectedPhoneContacts, for contacts that have an email.
     */
    public void removeSelectedMailContacts() {
        List<Contact> result = new ArrayList<>(contacts);
        for (Contact contact : result) {
            boolean isSelected = contact.isSelected();
            if (contact.getEmail() != null & isSelected) {
                contacts.remove(contact);
            }
        }
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer contacts field directly, so any change to that list needs a notify call to
     * show.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = FontUtil.inflate(LayoutInflater.from(getActivity()),
                    R.layout.invite_contact_row, viewGroup, false);
            return new ContactViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder contactViewHolder, final int position) {
            Contact contact = contacts.get(position);
            contactViewHolder.name.setText(contact.getName());

            String phone = contact.getPhone();
            String mail = contact.getEmail();

            // Invitable contacts show a checkbox and their phone, falling back to email. The
            // secondary text takes the name's color, undoing the primary color a recycled row may
            // carry.
            if (!contact.isAlreadyInApplication()) {
                contactViewHolder.checkBox.setVisibility(View.VISIBLE);
                contactViewHolder.contact
                        .setTextColor(contactViewHolder.name.getCurrentTextColor());
                if (phone != null) {
                    contactViewHolder.contact.setText(phone);
                } else {
                    contactViewHolder.contact.setText(mail);
                }
            } else {
                // Existing users show the app name in the primary color, and the checkbox is
                // hidden rather than removed, so the row keeps its layout.
                contactViewHolder.contact.setText(
                        "Already uses " + getResources().getString(R.string.app_name));
                contactViewHolder.contact.setTextColor(getResources().getColor(R.color.primary));
                contactViewHolder.checkBox.setVisibility(View.INVISIBLE);
            }

            // The tag ties the checkbox to this row's position. The listener is replaced before
            // setChecked, so the callback that setChecked fires writes this contact's own value
            // back, not a previous row's.
            contactViewHolder.checkBox.setTag(position);
            contactViewHolder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            contacts.get((Integer) buttonView.getTag())
                                    .setIsSelected(buttonView.isChecked());
                        }
                    });

            contactViewHolder.checkBox.setChecked(contact.isSelected());
            // The contact's photo URI (contacts/<id>/photo) is passed, which the resolver can open.
            CloudManager.setCircularImageWithGlide(getActivity(), Uri.withAppendedPath(contact.getPhotoUri(),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString(),
                    R.drawable.default_profile_pic_small, contactViewHolder.avatar);
        }

        @Override
        public int getItemCount() {
            // Zero when contacts is null, otherwise one row per contact.
            return contacts != null ? contacts.size() : 0;
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {

            ImageView avatar;
            TextView name;
            TextView contact;
            CheckBox checkBox;

            public ContactViewHolder(View view) {
                super(view);
                avatar = (ImageView) view.findViewById(R.id.ivAvatar);
                name = (TextView) view.findViewById(R.id.tvName);
                contact = (TextView) view.findViewById(R.id.tvPhoneOrMail);
                checkBox = (CheckBox) view.findViewById(R.id.cbInvite);
            }
        }
    }

    /**
     * Holds one contact's details plus the selection and existing-user flags that the fragment
     * changes in place.
     */
    public static class Contact {

        private String name;
        private String phone;
        private String email;
        private boolean isSelected;
        private boolean isAlreadyInApplication;
        private boolean isAlreadyInvited;
        private Uri photoUri;

        public Contact(String name, String phone, String email, Uri uri) {
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.photoUri = uri;
        }

        public boolean isAlreadyInvited() {
            return isAlreadyInvited;
        }

        public void setIsAlreadyInvited(boolean isAlreadyInvited) {
            this.isAlreadyInvited = isAlreadyInvited;
        }

        public void setIsAlreadyInApplication(boolean isAlreadyInApplication) {
            this.isAlreadyInApplication = isAlreadyInApplication;
        }

        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public boolean isAlreadyInApplication() {
            return isAlreadyInApplication;
        }

        public Uri getPhotoUri() {
            return photoUri;
        }

        @Override
        public String toString() {
            // Serves as the sort key in contactsAvailable. It throws on a null name, which the
            // comparator's catch absorbs.
            return name.toLowerCase();
        }
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);
        super.onDestroy();
    }
}
