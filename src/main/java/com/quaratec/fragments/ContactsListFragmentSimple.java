/*
 * Builds a list of device contacts whose email matches a registered app user, and lets the
 * signed-in user follow or unfollow them. getNameEmailDetails reads the contacts provider on a
 * worker thread and hands the list back on the UI thread to contactsAvailable, which indexes
 * emails by position and runs one background user query. The query result marks the matching
 * contacts, fills alreadyInAppContacts, usersMap and mTrackStatus, and refreshes the adapter,
 * which reads those three collections for each row. A ten-second timer and the query callback can
 * each switch the screen to an invite message when no match is found.
 */
package com.quaratec.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.User;
import com.quaratec.profile.InviteFriendsActivity;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsListFragmentSimple extends Fragment {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = ContactsListFragmentSimple.class.getSimpleName();

    /**
     * Rows shown by the list, and only contacts matched to a user are added. The adapter is built
     * over this same list, so contacts appended here appear after notifyDataSetChanged.
     */
    private List<Contact> alreadyInAppContacts = new ArrayList<Contact>();
    private ListView listView;
    private ContactsAdapter contactsAdapter;
    /**
     * Maps each contact email to its index in the list passed to mapMails, so a user returned by
     * the query can be traced back to its Contact. With duplicate emails the later index wins, and
     * contacts without an email share the null key.
     */
    private Map<String, Integer> emailPositionMap = new HashMap<String, Integer>();
    /**
     * Set once the query returns at least one user other than the current one. It stops the
     * timeout from showing the empty message.
     */
    private boolean isSomethingFound;
    /**
     * Set when the invite message has been requested. It lets setupExistUsers undo the message if
     * matches arrive later, and it keeps the timeout from showing the message again.
     */
    private boolean isNothingFoundShowed;
    /**
     * Posts searchingTimeout back to the looper of the thread that constructed the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Stores the users which DO already exist in the application
     *
     * This is also handy to have for {@link #mapExistUsers()} as we can grab the
     * email for each user
     */
    private List<ParseUser> existUsers = new ArrayList<ParseUser>();
    /**
     * Stores the same users as {@link #existUsers} except in a map allows for
     * easier access
     */
    private Map<String, ParseUser> usersMap = new HashMap<String, ParseUser>();

    /**
     * A map of User object IDs to track status.
     */
    private Map<String, Integer> mTrackStatus = new HashMap<String, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Records each contact's list index by email. It must run on the same list that is later
     * passed to setupExistUsers, because that method resolves indices against it. For example,
     * contacts [a@x, b@y] give a@x→0 and b@y→1.
     */
    private void mapMails(List<Contact> contacts) {
        int i = 0;
        for (Contact contact : contacts) {
            emailPositionMap.put(contact.getEmail(), i);
            i++;
        }
    }


    /**
     * Determines which emails exist in our application
     */
    private void checkWhichEmailsExist(final List<Contact> contacts) {
        // Null emails are skipped so the server query compares only real addresses. If no contact
        // has an email, the query still runs with an empty list.
        List<String> emails = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getEmail() != null) {
                emails.add(contact.getEmail());
            }
        }

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContainedIn("email", emails);
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                // The answer has arrived, so the ten-second fallback is cancelled before any UI
                // change.
                handler.removeCallbacks(searchingTimeout);
                Dlog.d(CLASS_NAME + " .checkWhichEmailsExist()", "e = " + e, DEBUG_THIS);
                Dlog.d(CLASS_NAME + " .checkWhichEmailsExist()", "list = " + list, DEBUG_THIS);

                // Stays true on a query error or when no other user matches. Both cases lead to
                // the invite message.
                boolean isInvalid = true;
                if (e == null) {
                    // Copy the list so that we don't get a concurrent modification
                    // exception
                    List<ParseUser> copy = new ArrayList<ParseUser>(list);
                    // The signed-in user can match their own address book entry. Comparing
                    // usernames drops that entry, so users are never offered themselves to follow.
                    for (ParseUser parseUser : copy) {
                        if (parseUser.getUsername()
                                .equals(ParseUser.getCurrentUser().getUsername())) {
                            list.remove(parseUser);
                        }
                    }
                    if (list.size() != 0 && contacts != null) {
                        isInvalid = false;
                        isSomethingFound = true;
                        Dlog.d(CLASS_NAME + " .checkWhichEmailsExist()",
                                "list after removing = " + list, DEBUG_THIS);
                        existUsers = list; // Hold on to the available users
                        // Order matters here. setupExistUsers binds the adapter before
                        // getTrackingStatusForUsers and mapExistUsers call notifyDataSetChanged on
                        // it.
                        setupExistUsers(list, contacts);
                        getTrackingStatusForUsers(list);
                        mapExistUsers();
                    }
                }
                if (isInvalid) {
                    showNothingFound();
                }
            }
        });
    }

    /**
     * Optional - handy for when we want to get the email for an existing user
     */
    private void mapExistUsers() {
        // Keyed by email so the adapter can go from a Contact row to its ParseUser. A later user
        // with the same email replaces an earlier one.
        for (ParseUser existUser : existUsers) {
            usersMap.put(existUser.getEmail(), existUser);
        }
        // Rebinds the rows so each one picks up its user and follow state.
        contactsAdapter.notifyDataSetChanged();
    }

    private void setupExistUsers(List<ParseUser> list, List<Contact> contacts) {
        for (ParseUser parseUser : list) {
            if (parseUser != null) {
                String email = parseUser.getEmail();
                if (email != null) {
                    // The returned email is looked up in emailPositionMap to find the Contact it
                    // came from. For example, a user with b@y resolves to index 1, which is the
                    // second contact.
                    int position = emailPositionMap.get(email);
                    Contact contact = contacts.get(position);
                    // The flag and username are set on the same Contact object the list holds, so
                    // its row renders @username.
                    contact.setIsAlreadyInApplication(true);
                    contact.setUserName(parseUser.getUsername());
                    alreadyInAppContacts.add(contact);
                }
            }
        }
        // If the timeout or an earlier result already showed the invite message, it is hidden and
        // the list is shown again now that matches exist.
        if (isNothingFoundShowed && getView() != null) {
            getView().findViewById(R.id.btnInvite).setVisibility(View.GONE);
            getView().findViewById(R.id.textView12).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // A fresh adapter is made only while the fragment is attached to an activity. Otherwise
        // the adapter from onCreateView is refreshed.
        if (getActivity() != null) {
            contactsAdapter = new ContactsAdapter(getActivity());
            listView.setAdapter(contactsAdapter);
        }
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reports this screen to analytics before its view is built.
        Utils.trackThisFragmentWithGA(getActivity(), this);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
        listView = (ListView) v.findViewById(R.id.listView2);
        // The progress bar acts as the empty view, so it shows until alreadyInAppContacts has
        // rows.
        listView.setEmptyView(v.findViewById(R.id.progressBar2));

        // Contacts are loaded only when no matches are held yet. When the view is rebuilt with
        // matches kept from before, the list is shown again without a new search.
        if (alreadyInAppContacts.isEmpty()) {
            getNameEmailDetails();
        } else {
            contactsAdapter = new ContactsAdapter(getActivity());
            listView.setAdapter(contactsAdapter);
        }

        // Whichever branch ran, the list ends up bound to a new adapter over alreadyInAppContacts,
        // and later notifyDataSetChanged calls refer to that instance.
        contactsAdapter = new ContactsAdapter(getActivity());
        listView.setAdapter(contactsAdapter);

        return v;
    }

    /**
     * Runs on the UI thread. An empty list skips the server query and shows the invite message at
     * once.
     */
    private void contactsAvailable(List<Contact> contacts) {
        if (contacts.size() != 0) {
            mapMails(contacts);
            checkWhichEmailsExist(contacts);
        } else {
            showNothingFound();
        }
    }

    /**
     * Swaps the list for an invite button and a message. The flag is set even when there is no
     * view, so the timeout will not try again.
     */
    private void showNothingFound() {
        isNothingFoundShowed = true;
        if(getView() != null) {
            TextView button = ((TextView) getView().findViewById(R.id.btnInvite));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
                    startActivity(intent);
                }
            });
            button.setVisibility(View.VISIBLE);
            TextView textView = ((TextView) getView().findViewById(R.id.textView12));
            // Appends the app name to the message text taken from the layout.
            textView.setText(textView.getText() + getString(R.string.app_name));
            textView.setVisibility(View.VISIBLE);
            // The progress bar is the list's empty view, so it is hidden here directly rather than
            // through the list.
            getView().findViewById(R.id.progressBar2).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the ten-second fallback, then reads contacts off the UI thread. Results come back to
     * the UI thread through runOnUiThread.
     */
    public void getNameEmailDetails() {
        handler.postDelayed(searchingTimeout, 10000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips all work if the fragment was detached before the thread ran.
                if (getActivity() != null) {
                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    final List<Contact> contactList = new ArrayList<>();
                    if (cur.getCount() > 0) {
                        while (cur.moveToNext()) {
                            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            // Each contact needs two more queries, one for email rows and one for
                            // phone rows, both filtered by the contact id.
                            Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                            Cursor cur2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            String name = null;
                            String email = null;
                            String phone = null;
                            // Only the last email row is kept, so a contact with several addresses
                            // is matched by its last one.
                            while (cur1.moveToNext()) {
                                name = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                            }
                            // Phone rows are read second, so their display name wins whenever the
                            // contact has a phone.
                            while (cur2.moveToNext()) {
                                name = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                phone = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                            }
                            cur1.close();
                            cur2.close();
                            // The contact's own content URI is stored as photoUri. The adapter
                            // appends the photo directory to it to load the avatar.
                            Contact contact = new Contact(name, phone, email,
                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id)));
                            contactList.add(contact);
                        }
                        // The activity is checked again because the loop may outlast the
                        // attachment.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactsAvailable(contactList);
                        }

                    });
                        }
                        cur.close();
                    } else {
                        // With no contacts on the device, the cursor is closed and the invite
                        // message is shown on the UI thread.
                        cur.close();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showNothingFound();
                                }
                            });
                        }
                    }
                }
            }
        }).

        start();
    }

    /**
     * Retrieve the follow status for each user and store it in the track
     * status map.
     */
    private void getTrackingStatusForUsers(List<ParseUser> users) {
        // The follow status for each object id is looked up through UserUtils and turned into a
        // code that getView later reads back.
        for (ParseUser user : users) {
            if (user != null) {
                switch (UserUtils.getFollowStatusForUser(user.getObjectId())) {
                    case UserUtils.FOLLOW_STATUS_FOLLOWING: {
                        // The user is followed
                        mTrackStatus.put(user.getObjectId(), 0);
                        break;
                    }
                    case UserUtils.FOLLOW_STATUS_PENDING: {
                        // The user follow request is pending
                        mTrackStatus.put(user.getObjectId(), -1);
                        break;
                    }
                    default: {
                        // The user is not followed
                        mTrackStatus.put(user.getObjectId(), -2);
                    }
                }
            }
        }

        // Rebinds the rows so the follow icons reflect the new codes.
        contactsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending fallback so it does not touch the view after the fragment stops.
        handler.removeCallbacks(searchingTimeout);
    }

    private Runnable searchingTimeout = new Runnable() {
        @Override
        public void run() {
            // Acts only when the query has not yet produced matches and the message is not already
            // shown.
            if (!isSomethingFound & !isNothingFoundShowed) {
                showNothingFound();
            }
        }
    };

    /**
     * Holds one device contact. isAlreadyInApplication and userName are filled in only after a
     * matching user is found.
     */
    public static class Contact {
        private String name;
        private String phone;
        private String email;
        private Uri photoUri;
        private boolean isSelected;
        private boolean isAlreadyInApplication;
        private String userName;

        public Contact(String name, String phone, String email, Uri photoUri) {
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.photoUri = photoUri;
        }

        public void setIsAlreadyInApplication(boolean isAlreadyInApplication) {
            this.isAlreadyInApplication = isAlreadyInApplication;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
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
    }

    /**
     * Renders alreadyInAppContacts directly, so notifyDataSetChanged reflects any change made to
     * that list.
     */
    private class ContactsAdapter extends ArrayAdapter<Contact> {

        public ContactsAdapter(Context context) {
            super(context, 0, alreadyInAppContacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Contact contact = alreadyInAppContacts.get(position);
            ContactViewHolder contactViewHolder;
            // Rows are recycled. The child views are looked up once and kept in a holder stored as
            // the row's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.invite_contact_row_simple, null);
                contactViewHolder = new ContactViewHolder();
                contactViewHolder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                contactViewHolder.follow = (ImageView) convertView.findViewById(R.id.ivFollow);
                contactViewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
                contactViewHolder.contact = (TextView) convertView.findViewById(R.id.tvPhoneOrMail);
                convertView.setTag(contactViewHolder);
            } else {
                contactViewHolder = (ContactViewHolder) convertView.getTag();
            }

            // Matched contacts show @username and the follow icon. Other contacts show an invite
            // line and hide the icon while keeping its space.
            if (contact.isAlreadyInApplication()) {
                contactViewHolder.contact.setText("@" + contact.getUserName());
                contactViewHolder.follow.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.contact.setText("Invite to " + getString(R.string.app_name));
                contactViewHolder.follow.setVisibility(View.INVISIBLE);
            }
            contactViewHolder.name.setText(contact.getName());
            // The avatar URI is the contact URI plus the photo directory, and a default picture is
            // used as the placeholder.
            CloudManager.setCircularImageWithGlide(getActivity(), Uri.withAppendedPath(contact.getPhotoUri(), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString(), R.drawable.default_profile_pic_small, contactViewHolder.avatar);
            // A tap is logged to analytics. Only for contacts not in the app does it also open an
            // email invite.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_find_contacts),
                            getString(R.string.ga_action_click), getString(R.string.ga_label_list_item));
                    if (!contact.isAlreadyInApplication()) {
                        inviteFriendsViaMail(contact.getEmail());
                    }
                }
            });
            // When no user exists for this email, the follow icon is left untouched. When a user
            // exists but has no status, it counts as not followed (-2).
            final ParseUser parseUser = usersMap.get(contact.getEmail());

            if (parseUser != null) {
                String userId = parseUser.getObjectId();
                Integer status = mTrackStatus.get(userId);
                updateTrackButton(contactViewHolder.follow,
                        status == null ? -2 : status, parseUser,
                        position);
            }

            return convertView;

        }

        private void updateTrackButton(final ImageView trackButton, int trackerStatus, final ParseUser user, final int position) {
            // 0: followed, -1: follow request pending, -2: not followed.
            // Any other status clears the button.
            if (trackerStatus == 0) {
                // Followed state: a tap unfollows, except for an anonymous current user, who is
                // asked to sign up instead.
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_find_contacts),
                                    getString(R.string.ga_action_click), getString(R.string.ga_label_untrack));

                            UserUtils.unfollowUser((User) user, null);
                            // The icon and the local code change right away without waiting for
                            // the server. notifyDataSetChanged then rebinds the row with -2.
                            updateTrackButton(trackButton, -2, user, position);
                            mTrackStatus.put(user.getObjectId(), -2);
                            contactsAdapter.notifyDataSetChanged();
                        } else {
                            Utils.promptGuestForSignUp(getActivity(), "Follow/Unfollow Button");
                        }
                    }
                });
                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_accept,
                        trackButton);
            } else if (trackerStatus == -1) {
                // Pending state: a tap withdraws the request through unfollowUser, and this path
                // has no anonymous check.
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_find_contacts),
                                getString(R.string.ga_action_click), getString(R.string.ga_label_track));
                        UserUtils.unfollowUser((User) user, null);
                        updateTrackButton(trackButton, -2, user, position);
                        mTrackStatus.put(user.getObjectId(), -2);

                        contactsAdapter.notifyDataSetChanged();
                    }
                });

                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_requesting_track,
                        trackButton);
            } else if (trackerStatus == -2) {
                // Not-followed state: a tap follows and stores 0 at once, so the row shows as
                // followed rather than pending.
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            CloudManager.setCircularImageWithGlide(getActivity(), null,
                                    R.drawable.notif_follow_accept, trackButton);
                            UserUtils.followUser((User) user, null);
                            mTrackStatus.put(user.getObjectId(), 0);
                            contactsAdapter.notifyDataSetChanged();
                        } else {
                            Utils.promptGuestForSignUp(getActivity(), "Follow/Unfollow Button");
                        }
                    }
                });
                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_request,
                        trackButton);
            } else {
                // Any code other than 0, -1 or -2 clears the icon and its click handler.
                trackButton.setImageDrawable(null);
                trackButton.setOnClickListener(null);
            }
        }

        /**
         * Opens a chooser with the recipient, subject and body filled in. If no app can handle it,
         * a toast is shown instead.
         */
        private void inviteFriendsViaMail(String email) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // This MIME type limits the chooser to apps that send email messages.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_TEXT, getBodyText());
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            try {
                startActivity(Intent.createChooser(i, "Send mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            } // end catch
        }

        /**
         * Joins the mail body resource with the web app link, then formats the result with the
         * current username filling its placeholder.
         */
        private String getBodyText() {
            return String.format(getString(R.string.fragment_settings_invite_friends_mail_body) + " " +
                    ParseSwitches.getWebAppLink(getContext()), ParseUser.getCurrentUser().getUsername());
        }

        class ContactViewHolder {
            ImageView avatar;
            ImageView follow;
            TextView name;
            TextView contact;
        }

    }


    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
        super.onDestroy();
    }
}
