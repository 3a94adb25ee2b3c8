/*
 * Shows five notification categories, each with an off, tracking or everyone choice, and saves the
 * choices to the current Parse user. onViewCreated reads each choice from a string field on the
 * user, using "everyone" when the field is missing or empty, and builds one SettingItem per
 * category for NotificationSettingAdapter. Tapping an option in a row changes that item and,
 * through setOption, the matching fragment field. Nothing is written until Done runs
 * UpdateNotificationTask, which puts the changed fields on the user, saves, and pops the back
 * stack. A scroll listener shifts each row's header margin so that the top row's header stays
 * pinned while its row scrolls.
 */
package com.quaratec.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;

public class FragmentNotificationSetting extends Fragment {
    public static final String FRAGMENT_TAG = "FragmentNotificationSetting";
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = FragmentNotificationSetting.class
            .getName();

    private ListView mListView;
    /**
     * The current choice for each category, shared by three places: onViewCreated sets it from the
     * user, setOption updates it on taps, and UpdateNotificationTask writes it back.
     */
    private String likesOption, commentsOption, tagOption, trackOption,
            thumbsupOption;
    private MenuItem itemDone;
    /**
     * These titles are shown as row headers and also act as keys: getView compares against
     * TITLE_TRACK and setOption matches on all five, so changing a string changes which field a
     * row updates.
     */
    public static final String TITLE_COMMENT = "COMMENTS";
    public static final String TITLE_LIKE = "LIKES";
    public static final String TITLE_TAG = "PHOTOS OF YOU";
    public static final String TITLE_TRACK = "TRACKS";
    public static final String TITLE_THUMBSUP = "COMMENT'S LIKES";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        Utils.initActionBar((AppCompatActivity) getActivity(), true,
                "Notifications", false);
        View view = inflater.inflate(R.layout.fragment_setttings_notification,
                container, false);
        Utils.trackThisFragmentWithGA(getActivity(), this);

        // Needed so this fragment receives onCreateOptionsMenu and onOptionsItemSelected for the
        // Done item.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalyticsUtils
                .trackThisScreen("Settings_Push_Notification_Settings");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The list is built here, after onCreateView has returned the inflated layout.
        mListView = (ListView) view.findViewById(R.id.list_settings);
        ArrayList<SettingItem> list = new ArrayList<SettingItem>();

        // getString yields null for an unset key, and both null and "" fall back to "everyone";
        // for example, a user who never saved notifyLike sees "everyone" checked.
        likesOption = ParseUser.getCurrentUser().getString("notifyLike");
        likesOption = (likesOption != null && !likesOption.isEmpty()) ? likesOption
                : SettingItem.OPTION_NOTIFICATION_EVERYONE;

        commentsOption = ParseUser.getCurrentUser().getString("notifyComment");
        commentsOption = (commentsOption != null && !commentsOption.isEmpty()) ? commentsOption
                : SettingItem.OPTION_NOTIFICATION_EVERYONE;

        tagOption = ParseUser.getCurrentUser().getString("notifyTag");
        tagOption = (tagOption != null && !tagOption.isEmpty()) ? tagOption
                : SettingItem.OPTION_NOTIFICATION_EVERYONE;

        trackOption = ParseUser.getCurrentUser().getString("notifyTrack");
        trackOption = (trackOption != null && !trackOption.isEmpty()) ? trackOption
                : SettingItem.OPTION_NOTIFICATION_EVERYONE;

        thumbsupOption = ParseUser.getCurrentUser()
                .getString("notifyThumbsUp");
        thumbsupOption = (thumbsupOption != null && !thumbsupOption.isEmpty()) ? thumbsupOption
                : SettingItem.OPTION_NOTIFICATION_EVERYONE;

        // with notifyLike value
        list.add(new SettingItem(TITLE_LIKE, getResources().getString(
                R.string.fragment_notification_setting_generic_user_liked_your_photo), likesOption));
        // Rows appear in the order they are added (like, comment like, comment, tag, track); the
        // click listeners use the list position to find the item.
        list.add(new SettingItem(TITLE_THUMBSUP, getResources().getString(
                R.string.fragment_notification_setting_generic_user_liked_your_comment), thumbsupOption));
        list.add(new SettingItem(TITLE_COMMENT, getResources().getString(
                R.string.fragment_notification_setting_generic_user_responded_to_your_comment), commentsOption));
        list.add(new SettingItem(TITLE_TAG, getResources().getString(
                R.string.fragment_notification_setting_generic_user_tagged_you_in_a_photo), tagOption));
        list.add(new SettingItem(TITLE_TRACK, getResources().getString(
                R.string.fragment_notification_setting_generic_user_started_following_you), trackOption));

        // The adapter keeps this same list and mutates its items on taps; it reports one more row
        // than the list holds.
        NotificationSettingAdapter adapter = new NotificationSettingAdapter(
                list);
        mListView.setAdapter(adapter);

        // Produces the pinned-header effect by adjusting the top margin of each visible row's
        // header during user scrolling.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int mScrollState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Remembered so that onScroll can tell real scrolling from the callbacks fired
                // while the list is idle.
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Margins change only while the list is scrolling or flinging; idle callbacks
                // leave the layout as it is.
                if (mScrollState == SCROLL_STATE_IDLE) {
                    return;
                }
                // Every visible child gets its margin set, and all children except the first get
                // 0, which clears an offset left on a recycled view that was earlier at the top.
                for (int i = 0; i < visibleItemCount; i++) {
                    View firstVisibleItemView = view.getChildAt(i);

                    // return rather than continue, so one missing child or header stops processing
                    // for all the remaining children in this callback.
                    if (firstVisibleItemView == null) {
                        return;
                    }

                    LinearLayout headerLayout = (LinearLayout) firstVisibleItemView
                            .findViewById(R.id.header_setting);

                    if (headerLayout == null) {
                        return;
                    }

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerLayout
                            .getLayoutParams();

                    // Only the top visible item keeps its header pinned
                    int count = 0;
                    // With a header height of 50 and a row height of 200: at top -30, 50 < 170, so
                    // the margin is 30 and the header stays at the list top. At top -170, 50 < 30
                    // fails, so the margin is 150 and the header sits at the row's bottom and
                    // leaves with it. At top 0 or more the margin is 0.
                    if (i == 0) {
                        int itemTop = firstVisibleItemView.getTop();
                        final int itemHeight = firstVisibleItemView.getHeight();
                        if (itemTop < 0) {
                            if (headerLayout.getHeight() < itemTop + itemHeight) {
                                count = -itemTop;
                            } else {
                                count = itemHeight - headerLayout.getHeight();
                            }
                        }
                    }
                    layoutParams.topMargin = count;
                    // The new margin takes effect only after a layout pass, so one is requested on
                    // the row.
                    firstVisibleItemView.requestLayout();
                }
            }
        });

        // The superclass is called after the list is set up; the setup itself does not depend on
        // this order.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Reuses the password screen's menu resource, so the Done item has the same id,
        // R.id.menuDone, that both fragments handle.
        inflater.inflate(R.menu.menu_edit_password, menu);
        super.onCreateOptionsMenu(menu, inflater);

        itemDone = menu.findItem(R.id.menuDone);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.menuDone:

                Utils.trackThisEventWithGA(
                        getActivity(),
                        getString(R.string.ga_category_notifications_setting),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_menu_done));

                // A new task is created per tap because an AsyncTask instance runs only once.
                UpdateNotificationTask updateNotificationTask = new UpdateNotificationTask();
                updateNotificationTask.execute();
                returnValue = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }// end switch

        return returnValue;
    }// end onOptionsItemSelected()

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);

        super.onDestroy();
    }

    /**
     * Saves the five option fields on the current user; the result is false only when a
     * ParseException occurs.
     */
    private class UpdateNotificationTask extends AsyncTask<Void, Void, Boolean> {
        Exception e;
        String errorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Done is hidden until onPostExecute, so it cannot be tapped again while a save is in
            // progress.
            if (itemDone != null)
                itemDone.setVisible(false);
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // A field is put only when its stored value is null or differs from the choice.
                // For example, stored "everyone" with likesOption "off" puts "off". An unset field
                // is always put, so a first save writes the "everyone" defaults.
                ParseUser user = ParseUser.getCurrentUser();
                if (ParseUser.getCurrentUser().getString("notifyLike") != null
                        && ParseUser.getCurrentUser().getString("notifyLike")
                        .equals(likesOption)) {

                } else {
                    user.put("notifyLike", likesOption);
                }

                if (ParseUser.getCurrentUser().getString("notifyComment") != null
                        && ParseUser.getCurrentUser()
                        .getString("notifyComment")
                        .equals(commentsOption)) {

                } else {
                    user.put("notifyComment", commentsOption);
                }

                if (ParseUser.getCurrentUser().getString("notifyTrack") != null
                        && ParseUser.getCurrentUser().getString("notifyTrack")
                        .equals(trackOption)) {

                } else {
                    user.put("notifyTrack", trackOption);
                }

                if (ParseUser.getCurrentUser().getString("notifyTag") != null
                        && ParseUser.getCurrentUser().getString("notifyTag")
                        .equals(tagOption)) {

                } else {
                    user.put("notifyTag", tagOption);
                }

                if (ParseUser.getCurrentUser().getString("notifyThumbsUp") != null
                        && ParseUser.getCurrentUser()
                        .getString("notifyThumbsUp")
                        .equals(thumbsupOption)) {

                } else {
                    user.put("notifyThumbsUp", thumbsupOption);

                }
                // A blocking Parse call that runs even if no field was put; on failure the catch
                // below makes the task return false.
                user.save();
            } catch (ParseException ex) {
                e = ex;
                errorMessage = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Activity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
                if (itemDone != null) {
                    itemDone.setVisible(true);
                }
            }

            // The toast is skipped when the fragment has lost its activity while the task ran.
            if (!result) {
                if (activity != null) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {

                // On success the back stack is popped, which returns to the previous screen.
                if (e != null) {
                    Dlog.e(CLASS_NAME + ".onPostExecute()",
                            "Exception updating profile, e=" + e.getMessage(),
                            DEBUG_THIS);
                } else if(getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }

        }
    }

    /**
     * The three OPTION_ strings are the exact values stored in the user fields; optionSelected is
     * changed in place by the row click listeners.
     */
    public class SettingItem {
        public static final String OPTION_NOTIFICATION_OFF = "off";
        public static final String OPTION_NOTIFICATION_TRACK = "tracking";
        public static final String OPTION_NOTIFICATION_EVERYONE = "everyone";
        public String title;
        public String subTitle;
        public String optionSelected;

        public SettingItem(String title, String subTitle, String optionSelected) {
            this.title = title;
            this.subTitle = subTitle;
            this.optionSelected = optionSelected;
        }
    }

    public class NotificationSettingAdapter extends BaseAdapter {

        /**
         * The empty list from this initializer is replaced by the constructor's argument, so the
         * adapter shares the caller's list.
         */
        ArrayList<SettingItem> mList = new ArrayList<SettingItem>();

        public NotificationSettingAdapter(ArrayList<SettingItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {

            // One extra row beyond the items: with 5 settings there are 6 rows, and position 5 is
            // the invisible spacer drawn by getView.
            return mList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns an item only for the real rows, positions 0 to mList.size() - 1.
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view = convertView;
            NotificationViewHolder holder = null;
            // Views are recycled; the holder stored as the tag saves repeating the findViewById
            // lookups when convertView is reused.
            if (convertView == null) {
                holder = new NotificationViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_settings, parent, false);
                holder.off = (LinearLayout) view
                        .findViewById(R.id.off_item_setting);
                holder.track = (LinearLayout) view
                        .findViewById(R.id.track_item_setting);
                holder.everyone = (LinearLayout) view
                        .findViewById(R.id.everyone_item_setting);
                holder.title = (TextView) view
                        .findViewById(R.id.title_header);
                holder.subTitle = (TextView) view
                        .findViewById(R.id.subtitle_header);
                holder.offCheck = (ImageView) view
                        .findViewById(R.id.check_off_item_setting);
                holder.everyOneCheck = (ImageView) view
                        .findViewById(R.id.check_everyone_item_setting);
                holder.trackCheck = (ImageView) view
                        .findViewById(R.id.check_track_item_setting);
                holder.trackDivider = view
                        .findViewById(R.id.track_divider);
                view.setTag(holder);
            } else {
                holder = (NotificationViewHolder) convertView.getTag();
            }

            // The extra last row is an invisible spacer
            if (position == mList.size()) {
                view.setVisibility(View.INVISIBLE);
            } else {
                // Reset to VISIBLE because a recycled view may last have been used as the
                // invisible spacer.
                view.setVisibility(View.VISIBLE);

                SettingItem item = mList.get(position);
                // The track row offers no tracking option, so its option and divider are hidden.
                // Both branches set visibility explicitly because recycled views keep their old
                // state.
                if (item.title.equals(TITLE_TRACK)) {
                    holder.trackDivider.setVisibility(View.GONE);
                    holder.track.setVisibility(View.GONE);
                } else {
                    holder.trackDivider.setVisibility(View.VISIBLE);
                    holder.track.setVisibility(View.VISIBLE);
                }
                holder.title.setText(item.title);
                holder.subTitle.setText(item.subTitle);
                // The three checks are independent ifs. If a stored value matches none of the
                // options, no branch runs and the check marks keep whatever visibility the view
                // already had.
                if (item.optionSelected
                        .equals(SettingItem.OPTION_NOTIFICATION_OFF)) {
                    holder.offCheck.setVisibility(View.VISIBLE);
                    holder.trackCheck.setVisibility(View.GONE);
                    holder.everyOneCheck.setVisibility(View.GONE);

                }

                if (item.optionSelected
                        .equals(SettingItem.OPTION_NOTIFICATION_TRACK)) {
                    holder.trackCheck.setVisibility(View.VISIBLE);
                    holder.offCheck.setVisibility(View.GONE);
                    holder.everyOneCheck.setVisibility(View.GONE);
                }

                if (item.optionSelected
                        .equals(SettingItem.OPTION_NOTIFICATION_EVERYONE)) {
                    holder.everyOneCheck.setVisibility(View.VISIBLE);
                    holder.trackCheck.setVisibility(View.GONE);
                    holder.offCheck.setVisibility(View.GONE);
                }

                // Listeners are set on every bind so that each captures the current final
                // position. A tap changes the item, redraws the list and updates the fragment
                // field; nothing is saved until Done.
                holder.off.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(
                                getActivity(),
                                (mList.get(position).title + " ")
                                        + FragmentNotificationSetting.this
                                        .getString(R.string.ga_category_notifications_setting),
                                FragmentNotificationSetting.this
                                        .getString(R.string.ga_action_click),
                                FragmentNotificationSetting.this
                                        .getString(R.string.ga_label_off));

                        mList.get(position).optionSelected = SettingItem.OPTION_NOTIFICATION_OFF;
                        notifyDataSetChanged();

                        setOption(mList.get(position).title,
                                mList.get(position).optionSelected);


                    }
                });

                holder.track.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(
                                getActivity(),
                                (mList.get(position).title + " ")
                                        + FragmentNotificationSetting.this
                                        .getString(R.string.ga_category_notifications_setting),
                                FragmentNotificationSetting.this
                                        .getString(R.string.ga_action_click),
                                FragmentNotificationSetting.this
                                        .getString(R.string.ga_label_from_people_i_track));

                        mList.get(position).optionSelected = SettingItem.OPTION_NOTIFICATION_TRACK;
                        notifyDataSetChanged();
                        setOption(mList.get(position).title,
                                mList.get(position).optionSelected);


                    }
                });

                holder.everyone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(
                                getActivity(),
                                (mList.get(position).title + " ")
                                        + FragmentNotificationSetting.this
                                        .getString(R.string.ga_category_notifications_setting),
                                FragmentNotificationSetting.this
                                        .getString(R.string.ga_action_click),
                                FragmentNotificationSetting.this
                                        .getString(R.string.ga_label_from_everyone));

                        // Here setOption runs before the redraw, unlike the other two listeners;
                        // both happen on the UI thread, so the order has no visible effect.
                        mList.get(position).optionSelected = SettingItem.OPTION_NOTIFICATION_EVERYONE;
                        setOption(mList.get(position).title,
                                mList.get(position).optionSelected);

                        notifyDataSetChanged();


                    }
                });


            }
            return view;
        }


        /**
         * Maps a row title to its fragment field; a title matching none of the five constants
         * changes nothing.
         */
        public void setOption(String title, String optionSelected) {
            if (title.equals(FragmentNotificationSetting.TITLE_LIKE)) {
                likesOption = optionSelected;
            } else if (title.equals(TITLE_COMMENT)) {
                commentsOption = optionSelected;
            } else if (title.equals(TITLE_TAG)) {
                tagOption = optionSelected;
            } else if (title.equals(TITLE_TRACK)) {
                trackOption = optionSelected;
            } else if (title.equals(FragmentNotificationSetting.TITLE_THUMBSUP)) {
                thumbsupOption = optionSelected;
            }
        }
    }

    /**
     * Static, so it holds only view references and no link to the fragment; one instance is stored
     * as each row view's tag.
     */
    public static class NotificationViewHolder {
        public LinearLayout off;
        public LinearLayout track;
        public LinearLayout everyone;
        public TextView title;
        public TextView subTitle;

        public ImageView offCheck;
        public ImageView trackCheck;
        public ImageView everyOneCheck;
        public View trackDivider;

    }

}// end FragmentNotificationSetting
