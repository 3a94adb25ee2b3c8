/*
 * Shows a dialog listing suggested users, each with a follow toggle that starts in the follow
 * state, and follows the chosen ones when Done is pressed. onCreateView starts a background fetch,
 * and when it returns, setupAdapter either fills the RecyclerView and fades out the progress
 * overlay or closes the dialog on a null result. FeaturedUserAdapter keeps one flag per list
 * position, flips it on each toggle tap and exposes it to onClick. onDismiss logs closes made
 * without Done and tells the DialogListener whether any toggle was tapped.
 */
package com.quaratec.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.parse.ParseUser;

import java.util.ArrayList;

public class FragmentDialogSuggestedUsers extends DialogFragment implements View.OnClickListener {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_CLASS        = false;
    public static final String  CLASS_NAME         = FragmentDialogSuggestedUsers.class.getSimpleName();

    private DialogListener mDialogListener;

    private RecyclerView         mRvSuggestedUsers;
    private FeaturedUserAdapter  mSuggestedUsersAdapter;
    private AlphaAnimation       mProgressOverlayFadeIn;
    private AlphaAnimation       mProgressOverlayFadeOut;
    private RelativeLayout       mRlProgressOverlay;
    /**
     * Becomes true on the first toggle tap in any row and is passed to the listener on close. It
     * stays false when no toggle was tapped, even if Done then follows the default selections.
     */
    private boolean mShouldRefreshOnClose = false;
    /**
     * Lets onDismiss tell a close made through Done apart from every other way the dialog can
     * close.
     */
    private boolean mDoneClicked = false;

    public FragmentDialogSuggestedUsers() {

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_suggested_users, container);
        mRlProgressOverlay     = (RelativeLayout) rootView.findViewById(R.id.dialog_suggested_users_rl_progress_overlay);
        // Both overlay animations are built each time the view is created. Only the fade-out is
        // ever played, from setupAdapter once the list is ready.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(600, 0.0F, 1.0F, mRlProgressOverlay);
        mProgressOverlayFadeOut= Utils.setupFadeAnimation(600, 1.0F, 0.0F, mRlProgressOverlay);

        Button btnDone = (Button) rootView.findViewById(R.id.dialog_suggested_users_btn_done);

        ParseSwitches   parseSwitches   = ParseSwitches.getInstance();
        // The suggestions are fetched off the main thread, and onPostExecute runs back on the main
        // thread, so setupAdapter may touch the views there. The anonymous task holds this
        // fragment and rootView until it finishes.
        AsyncTask<Void, Void, ArrayList<ParseUser>> asyncTask = new AsyncTask<Void, Void, ArrayList<ParseUser>>() {
            @Override
            protected ArrayList<ParseUser> doInBackground(Void... params) {
                return parseSwitches.getSuggestedUsers();
            }

            @Override
            protected void onPostExecute(ArrayList<ParseUser> suggestedUsers) {
                setupAdapter(rootView, suggestedUsers);
            }
        };
        asyncTask.execute();

        btnDone.setOnClickListener(this);

        return rootView;
    }

    private void setupAdapter(View rootView, ArrayList<ParseUser> suggestedUsers) {
        // A null result closes the dialog instead of showing an empty list. An empty but non-null
        // list still builds an adapter, which shows no rows.
        if (suggestedUsers != null) {
            mRvSuggestedUsers = (RecyclerView) rootView.findViewById(R.id.dialog_suggested_users_rv_users);
            mSuggestedUsersAdapter = new FeaturedUserAdapter(getActivity(), suggestedUsers);

            // Setup the RecyclerView
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRvSuggestedUsers.setLayoutManager(linearLayoutManager);
            mRvSuggestedUsers.setAdapter(mSuggestedUsersAdapter);
            // Fixed size tells the RecyclerView that row changes never alter its own bounds, so
            // per-row updates such as notifyItemChanged avoid a full relayout.
            mRvSuggestedUsers.setHasFixedSize(true);
            hideDimmingOverlay();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_suggested_users_btn_done:
                Utils.trackThisEventWithGA(getActivity(),
                        getString(R.string.ga_category_home_activity),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_suggested_users_done));
                // Set before dismiss so that onDismiss sees it and skips the dismissed event.
                mDoneClicked = true;
                // Follow selected users
                if (mSuggestedUsersAdapter != null) {
                    ArrayList<ParseUser> users      = mSuggestedUsersAdapter.getSuggestedUsers();
                    SparseBooleanArray   followMap  = mSuggestedUsersAdapter.getFollowStatus();

                    if (users != null && followMap != null) {
                        // The loop stops at the shorter of the two collections. valueAt(i) is the
                        // flag for users.get(i) because the adapter stored keys 0 to n-1 in order.
                        // For three users with flags true, false, true, only the first and third
                        // are followed. followUser gets a null callback, so the loop neither waits
                        // for nor checks the result.
                        for (int i = 0; i < users.size() && i < followMap.size(); i++) {
                            if (followMap.valueAt(i)) {
                                UserUtils.followUser((User) users.get(i), null);
                            }
                        }
                    }
                }
                dismiss();
                break;
            default: break;
        }
    }

    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }

    private void showDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeIn != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    private void hideDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeOut != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A screen being recreated closes the dialog too, but this call then comes after the
        // fragment is detached, and the user closed nothing.
        if (!isAdded()) {
            return;
        }
        // Any close without Done, such as back or a tap outside the dialog, is logged as a
        // dismissal.
        if (!mDoneClicked) {
            Utils.trackThisEventWithGA(getActivity(),
                    getString(R.string.ga_category_home_activity),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_suggested_users_dismissed));
        }
        // The listener gets the toggle-tapped flag, not a count of follows made.
        if (mDialogListener != null) {
            mDialogListener.onFragmentDialogClosed(mShouldRefreshOnClose);
        }
    }

    @Override
    public void onDestroy() {
        // Dropping the listener releases the host once the fragment is destroyed, so nothing
        // reports to it afterwards.
        mDialogListener = null;
        super.onDestroy();
    }

    public interface DialogListener {
        void onFragmentDialogClosed(boolean shouldRefresh);
    }

    /**
     * Holds the fetched users and a parallel flag array indexed by list position, which the outer
     * dialog reads through the getters when Done is pressed. Being an inner class, it also writes
     * the dialog's mShouldRefreshOnClose and uses the dialog's getContext, getActivity and
     * getString.
     */
    public class FeaturedUserAdapter extends RecyclerView.Adapter<FeaturedUserAdapter.SuggestedUserViewHolder> {

        private Activity             mActivity;
        private View.OnClickListener mFollowToggleClickListener;
        private SparseBooleanArray mFollowStatus = null;
        private ArrayList<ParseUser> mSuggestedUsers;

        public FeaturedUserAdapter(Activity activity, ArrayList<ParseUser> suggestedUsers) {
            mActivity = activity;
            // Keys are inserted as 0 to n-1 in rising order, so each entry's array index equals
            // its key, and valueAt(i) and put(i, ...) address the same row everywhere in this
            // adapter.
            mFollowStatus = new SparseBooleanArray(suggestedUsers.size());
            for (int i = 0; i < suggestedUsers.size(); i++) {
                // Initializing boolean map as True means all users will be followed on default
                mFollowStatus.put(i, true);
            }
            mSuggestedUsers = suggestedUsers;
        }

        @Override
        public SuggestedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater  inflater = LayoutInflater.from(mActivity);
            View            view     = FontUtil.inflate(inflater, R.layout.list_item_suggested_user, parent, false);
            return new SuggestedUserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SuggestedUserViewHolder holder, final int position) {
            // Each item is cast to User, so every ParseUser in the list must be a User instance,
            // or binding throws ClassCastException.
            User suggestedUser = (User) mSuggestedUsers.get(position);
            holder.mTvUsername.setText(suggestedUser.getUsername());
            // Both branches share the placeholder and the circular transform and differ only in
            // the source they load.
            if (suggestedUser.getPicture() != null) {
                Glide.with(mActivity)
                        .load(suggestedUser.getPicture().getUrl())
                        .placeholder(R.drawable.default_profile_pic_small)
                        .transform(new BitmapTransformation[]{new GlideCircleTransform(mActivity)})
                        .into(holder.mIvProfilePicture);
            } else {
                Glide.with(mActivity)
                        .load("")
                        .placeholder(R.drawable.default_profile_pic_small)
                        .transform(new BitmapTransformation[]{new GlideCircleTransform(mActivity)})
                        .into(holder.mIvProfilePicture);
            }
            // Each bind redraws the toggle from the stored flag, because a recycled holder may
            // still show the icon of another row.
            toggleFollowButtonState(holder, mFollowStatus.valueAt(position));
            // A new listener is made on every bind and captures this holder and position. A click
            // flips the flag, sets the icon and then detaches the listener, and the rebind
            // requested by toggleFollow attaches a fresh one.
            mFollowToggleClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShouldRefreshOnClose = true; // Follow state will eventually be different from initial state
                    toggleFollow(holder, position);
                    if (mFollowStatus.valueAt(position)) {
                        toggleFollowButtonState(holder, false);
                    } else {
                        toggleFollowButtonState(holder, true);
                    }
                    // Nulling the on click listener prevents it from being called multiple times
                    holder.mIbFollowToggle.setOnClickListener(null);
                }
            };
            holder.mIbFollowToggle.setOnClickListener(mFollowToggleClickListener);
        }

        /**
         * Shortens a count: 999 stays 999, 1500 gives 1.5k, 1000000 gives 1.00m and 2345678 gives
         * 2.35m. String.format uses the default locale, so the decimal separator may be a comma.
         */
        private String getFollowerCountString(int num) {
            String countStr;
            if (num >= 1 * 1000 * 1000) {
                double mi = num * 1.0 / (1*1000*1000);
                countStr  = String.format("%.2f", mi);
                countStr  += "m";
            } else if (num >=1 * 1000) {
                double ki = num * 1.0 / 1000;
                countStr  = String.format("%.1f", ki);
                countStr  += "k";
            } else {
                countStr  = String.valueOf(num);
            }
            return countStr;
        }

        @Override
        public int getItemCount() {
            return mSuggestedUsers.size();
        }

        /**
         * Flips the flag at position and logs a follow or unfollow event tagged with the user's
         * object id. notifyItemChanged then marks the row for a fresh bind, which draws the icon
         * from the new flag and attaches a new click listener.
         */
        private void toggleFollow(SuggestedUserViewHolder holder, int position) {
            User followedClubUser = (User) mSuggestedUsers.get(position);
            String followedUserId = followedClubUser.getObjectId();
            if (mFollowStatus.valueAt(position)) {
                // User was previously being followed and is now being unfollowed
                Utils.trackThisEventWithGA(getActivity(),
                        getString(R.string.ga_category_home_activity),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_suggested_users_unfollow) + " - " + followedUserId);
                mFollowStatus.put(position, false);
            } else {
                Utils.trackThisEventWithGA(getActivity(),
                        getString(R.string.ga_category_home_activity),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_suggested_users_follow) + " - " + followedUserId);
                mFollowStatus.put(position, true);
            }

            // Inform adapter that value at this position has changed
            notifyItemChanged(position);
        }

        /**
         * true shows the accept drawable and false the request drawable. The drawable is looked up
         * through the dialog fragment's context.
         */
        private void toggleFollowButtonState(SuggestedUserViewHolder holder, boolean followStatus) {
            if (followStatus) {
                holder.mIbFollowToggle.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.notif_follow_accept));
            } else {
                holder.mIbFollowToggle.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.notif_follow_request));
            }
        }

        public class SuggestedUserViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIvProfilePicture;
            private TextView mTvUsername;
            private ImageButton mIbFollowToggle;

            public SuggestedUserViewHolder(View itemView) {
                super(itemView);
                mIvProfilePicture   = (ImageView)    itemView.findViewById(R.id.list_item_suggested_user_iv_profile_picture);
                mTvUsername         = (TextView)     itemView.findViewById(R.id.list_item_suggested_user_tv_username);
                mIbFollowToggle     = (ImageButton)  itemView.findViewById(R.id.list_item_suggested_user_ib_follow_toggle);
            }
        }

        /**
         * Both getters return the adapter's own objects, so a caller sees every toggle made up to
         * the moment it reads them.
         */
        public SparseBooleanArray getFollowStatus() {
            return mFollowStatus;
        }

        public ArrayList<ParseUser> getSuggestedUsers() {
            return mSuggestedUsers;
        }
    }
}
