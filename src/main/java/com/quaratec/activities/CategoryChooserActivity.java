/*
 * Shows forum categories in an expandable list, with root forums as groups and their
 * sub-categories as children, and hands the tapped child back to the caller. The caller starts the
 * Intent from newIntent for a result. On a child click the tap is tracked, the Forum is wrapped in
 * ForumParcelableWrapper under RES_FORUM, and the activity finishes with RESULT_OK. The inner
 * Adapter asks ForumManager for the root forums when it is built and refreshes when they arrive;
 * it requests sub-categories from ForumManager again on every child count or child lookup.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumParcelableWrapper;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ForumManager;
import com.quaratec.utility.Utils;
import com.parse.ParseFile;

import java.util.ArrayList;
import java.util.List;

public class CategoryChooserActivity extends Activity {

    // Result extra key
    public static final String RES_FORUM = "result_forum";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_chooser);
        //get the forum category list
        ExpandableListView elv = (ExpandableListView) findViewById(R.id.category_chooser_elv_forum_category_selector);
        final Adapter adapter = new Adapter();
        elv.setAdapter(adapter);

        //place the group indicator near the right edge, based on the screen width
        moveTheDownArrowToTheRightSide(elv);

        //a selection has been made
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                Utils.trackThisEventWithGA(CategoryChooserActivity.this,
                        getString(R.string.ga_category_forum_picker_list),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_list_item));
                // Returning true marks the click as handled. The result is set before finish so
                // the caller receives it.
                final Forum forum = (Forum) adapter.getChild(groupPosition, childPosition);
                final Intent res = new Intent();
                res.putExtra(RES_FORUM, new ForumParcelableWrapper(forum));
                setResult(RESULT_OK, res);
                finish();
                return true;
            }

        });
    }

    private void moveTheDownArrowToTheRightSide(ExpandableListView elv) {
        int screenWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Indicator bounds are measured from the left edge. On a 1080 px wide screen with density
        // 3.0, left is 1080-150=930 and right is 1080-30=1050, so the arrow sits in the last 150
        // px minus a 30 px margin.
        int leftDrawablePadding = screenWidth - GetPixelFromDips(50);
        int rightDrawablePadding = screenWidth - GetPixelFromDips(10);

        // Before API 18 the absolute setIndicatorBounds is used; from API 18 on, the relative
        // variant takes the same values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            elv.setIndicatorBounds(leftDrawablePadding,rightDrawablePadding);
        else
            elv.setIndicatorBoundsRelative(leftDrawablePadding,rightDrawablePadding);

    }

    public static Intent newIntent(Context context) {
        final Intent res = new Intent(context, CategoryChooserActivity.class);
        return res;
    }

    private class Adapter extends BaseExpandableListAdapter implements ForumManager.ForumsLoadedListener {

        // Data
        private List<Forum> mForums = new ArrayList<Forum>();

        public Adapter() {
            // Registers this adapter as the listener; onForumsLoaded later swaps in the root
            // forums and refreshes the list.
            ForumManager.getRootForums(this);
        }

        @Override
        public int getGroupCount() {
            return mForums.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The listener fills this local list, and its size is read as soon as
            // getSubCategoriesForForum returns. The count therefore includes only the forums
            // delivered during that call.
            final List<Forum> res = new ArrayList<Forum>();
             ForumManager.getSubCategoriesForForum(mForums.get(groupPosition), new ForumManager.ForumsLoadedListener() {
                @Override
                public void onForumsLoaded(List<Forum> forums) {
                    res.addAll(forums);
                }
            });
            return res.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mForums.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            final List<Forum> subcats = new ArrayList<Forum>();
            ForumManager.getSubCategoriesForForum(mForums.get(groupPosition), new ForumManager.ForumsLoadedListener() {
                @Override
                public void onForumsLoaded(List<Forum> forums) {
                    subcats.addAll(forums);
                }
            });
            // Runs the same lookup as getChildrenCount, so childPosition must be below the count
            // that call produced.
            return subcats.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, which is why hasStableIds returns false below.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Get the forum for this row
            final Forum forum = (Forum) getGroup(groupPosition);
            // Get the view... build if it is null
            View res = convertView;
            if (res == null) {
                res = FontUtil.inflate(
                        LayoutInflater.from(parent.getContext()),
                        R.layout.activity_category_chooser_group,
                        parent,
                        false);
            }
            // The forum picture is optional. A null URL makes setCircularImageWithGlide show the
            // default small profile picture.
            final ParseFile picture = forum.getParseFile("picture");
            final String pictureUrl = (picture == null) ? null : picture.getUrl();
            final ImageView img = (ImageView) res.findViewById(R.id.category_chooser_group_iv_label_list_image);
            CloudManager.setCircularImageWithGlide(CategoryChooserActivity.this, pictureUrl,
                    R.drawable.default_profile_pic_small, img);

            final TextView txtListHeader = (TextView) res.findViewById(R.id.category_chooser_group_tv_label_list_header);
            txtListHeader.setText(forum.getString("title"));
            return res;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Get the forum for this row
            final Forum forum = (Forum) getChild(groupPosition, childPosition);
            // Get the view... build if it is null
            View res = convertView;
            if (res == null) {
                // Child rows are inflated with a plain LayoutInflater, while group rows go through
                // FontUtil.inflate.
                res = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_category_chooser_item,
                        parent,
                        false);
            }
            // Show the data
            final TextView lblListItem = (TextView) res.findViewById(R.id.lblListItem);
            lblListItem.setText(forum.getString("title"));
            return res;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onForumsLoaded(List<Forum> forums) {
            // Replaces the whole list, then calls notifyDataSetChanged so the view asks for the
            // group count and rows again.
            mForums = forums;
            notifyDataSetChanged();
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 1.5, 50 dips is
     * 75+0.5=75.5, which becomes 75, and 10 dips is 15.5, which becomes 15.
     */
    private int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
}
