/*
 * Shows a list of suggested users, loaded in two background steps: first the ids from the Parse
 * config key "suggestedUserIds", then a ParseUser query for those ids, with a progress overlay on
 * screen until either step ends. Each row shows the username and avatar plus a toggle icon whose
 * state lives in mDontTrack, keyed by adapter position and held only in memory. When the flavor
 * setting for the tutorial is "false", a finish button that leads home is also shown. Both
 * callbacks return early once the fragment has lost its activity.
 */
package com.quaratec.tutorial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.navigation.Navigator;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestedUsersFragment extends Fragment {

    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    public static final String TAG = "SuggestedUsersFragment";
    public static final String CLASS_NAME = SuggestedUsersFragment.class.getName();

    private RecyclerView mTrackersList;
    /**
     * Stays null until the user query succeeds; getItemCount reports 0 until then, so the adapter
     * can be attached before the data arrives.
     */
    private List<ParseUser> mSuggestedUsers;
    private View mProgress;
    /**
     * Maps a row position to true when that row was switched to "don't track". A missing entry or
     * false counts as tracked. A new, empty map is made on each successful load.
     */
    private SparseArray<Boolean> mDontTrack;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Utils.trackThisFragmentWithGA(getActivity(), this);

        View view = inflater.inflate(R.layout.fragment_trackers, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            Utils.initActionBar(activity, false, "Suggested Users", false);
        }

        // Trackers pane

        mTrackersList = (RecyclerView) view.findViewById(R.id.lvTrackersList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mTrackersList.setLayoutManager(mLayoutManager);
        mTrackersList.setHasFixedSize(true);

        // No-op
        mProgress = view.findViewById(R.id.flProgress);
        // The empty listener makes the overlay clickable, so it takes the taps meant for the views
        // behind it while loading.
        mProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Will only show final finish button if tutorial is disabled
        if (getActivity().getString(R.string.flavor_settings_tutorial_enabled).equals("false")) {
            View finalFinish = view.findViewById(R.id.suggested_finish);
            finalFinish.setVisibility(View.VISIBLE);
            finalFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_suggested_users),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_finish));

                    new Navigator().navigateToHome(getActivity());
                }
            });
        }

        mTrackersList.setAdapter(new SimpleTrackerAdapter());

        {
            // The overlay is shown before the connectivity check; each branch below, success or
            // failure, hides it again.
            mProgress.setVisibility(View.VISIBLE);

            if (ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
                ParseConfig.getInBackground(new ConfigCallback() {
                    @Override
                    public void done(ParseConfig config, ParseException e) {
                        // The config callback can arrive after the fragment has been detached, and
                        // the code below needs the activity for toasts and views.
                        if (getActivity() == null) {
                            // Fragment isn't active anymore
                            return;
                        }
                        if (e == null) {
                            JSONArray ids = config.getJSONArray("suggestedUserIds");
                            List<String> idStrings = new ArrayList<>();
                            // An entry that cannot be read as a string is logged and skipped, so
                            // the remaining ids are still queried.
                            for (int x = 0; x < ids.length(); x++) {
                                try {
                                    idStrings.add(ids.getString(x));
                                }
                                catch (JSONException e2) {
                                    Dlog.e(CLASS_NAME + ".getInBackground()", "Exception: " + e2.getMessage(), DEBUG_METHOD_CALLS);
                                }
                            }

                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereContainedIn("objectId", idStrings);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> userList, ParseException e) {
                                    // The same detach check is repeated because this second
                                    // callback comes even later than the first.
                                    if (getActivity() == null) {
                                        // Fragment isn't active anymore
                                        return;
                                    }
                                    if (e == null && userList != null) {
                                        mSuggestedUsers = userList;
                                        // Sized to the user count and created fresh, so toggle
                                        // states from an earlier load do not carry over to new
                                        // positions.
                                        mDontTrack = new SparseArray<>(userList.size());
                                        // The whole data set is reported changed because the list
                                        // is replaced, not edited.
                                        mTrackersList.getAdapter().notifyDataSetChanged();
                                        mProgress.setVisibility(View.INVISIBLE);
                                    }
                                    else {
                                        Dlog.e(CLASS_NAME + ".findInBackground()", "Exception: " + (e != null ? e.getMessage() : "null list"), DEBUG_METHOD_CALLS);
                                        mProgress.setVisibility(View.INVISIBLE);
                                        Toast.makeText(getActivity(), "Could not load suggested users", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        else {
                            Dlog.e(CLASS_NAME + ".getInBackground()", "Exception: " + e.getMessage(), DEBUG_METHOD_CALLS);
                            mProgress.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), "Could not load suggested users", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else {
                mProgress.setVisibility(View.INVISIBLE);
                Utils.showNoInternetDialog(getActivity());
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
        super.onDestroy();
    }

    private class SimpleTrackerAdapter extends RecyclerView.Adapter<SimpleTrackerAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View listItem = getActivity().getLayoutInflater().inflate(R.layout.follower_row_item, null);
            ViewHolder viewHolder = new ViewHolder(listItem);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Reads straight from mSuggestedUsers; position stays below the size given by
            // getItemCount.
            final ParseUser user = mSuggestedUsers.get(position);

            if (user != null) {
                final ParseFile picture = user.getParseFile("picture");
                final String username = user.getUsername();

                holder.mUserNameTextView.setText(username);
                // Only the username is shown; the full-name view is hidden on every bind.
                holder.mFullNameTextView.setVisibility(View.GONE);

                // Without a picture, a null URL is passed so the helper shows the default profile
                // drawable instead.
                if (picture != null) {
                    CloudManager.setCircularImageWithGlide(getActivity(), picture.getUrl(), R.drawable.default_profile_pic_small, holder.mAvatarImageView);
                }
                else {
                    CloudManager.setCircularImageWithGlide(getActivity().getApplicationContext(), null, R.drawable.default_profile_pic_small, holder.mAvatarImageView);
                }

                // The icon and listener are rebuilt on every bind, because holders are recycled
                // across positions and must not keep another row's state.
                updateTrackButton(holder.mTrackButton, position);
            }
            else {
                // A null user has its track icon and click cleared.
                holder.mTrackButton.setImageDrawable(null);
                holder.mTrackButton.setOnClickListener(null);
            }
        }

        /**
         * Sets the icon and click listener for one row from its mDontTrack entry; each click flips
         * the entry and calls this method again.
         */
        private void updateTrackButton(final ImageView trackButton, final int position) {
            // Example: position 2 never clicked gives null, so shouldSubscribe is true and the
            // accept icon shows; a click stores true, and the next call shows the request icon
            // with a listener that stores false.
            Boolean shouldSubscribe = mDontTrack.get(position) == null || !mDontTrack.get(position);
            if (shouldSubscribe) {
                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_accept, trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_suggested_users),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_untrack));

                        mDontTrack.put(position, true);
                        // Calling itself swaps the icon and listener at once, without waiting for
                        // the row to be rebound.
                        updateTrackButton(trackButton, position);
                    }
                });
            }
            else {
                CloudManager.setCircularImageWithGlide(getActivity(), null, R.drawable.notif_follow_request, trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_suggested_users),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_track));

                        mDontTrack.put(position, false);
                        updateTrackButton(trackButton, position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the load finishes or after a failed one, so the list stays empty.
            return mSuggestedUsers == null ? 0 : mSuggestedUsers.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mAvatarImageView;
            public TextView mUserNameTextView;
            public TextView mFullNameTextView;
            public ImageView mTrackButton;

            /**
             * The four child views are looked up once per holder and reused on every bind.
             */
            public ViewHolder(View itemView) {
                super(itemView);

                mAvatarImageView = (ImageView) itemView.findViewById(R.id.ivProfilePhoto);
                mUserNameTextView = (TextView)itemView.findViewById(R.id.tvUserName);
                mFullNameTextView = (TextView)itemView.findViewById(R.id.tvFullName);
                mTrackButton = (ImageView)itemView.findViewById(R.id.ivTrackButton);
            }
        }
    }
}
