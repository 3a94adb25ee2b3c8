/*
 * Shows notifications as two swipeable tabs, social and forum, each a NotificationsFragment told
 * apart by an integer type, 0 or 1. onCreate sets up the toolbar and drawer, then builds a
 * fragment list and a title list in matching order and hands them to setupViewPager. An analytics
 * screen name is sent once for the starting social tab, and again on each page selection, chosen
 * from the selected fragment's type.
 */
package com.quaratec.notification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.quaratec.R;
import com.quaratec.activities.SwipeDataActivity;
import com.quaratec.utility.GoogleAnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends SwipeDataActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the swipe_data toolbar, app bar, view pager and tab layout IDs
        // that are looked up below.
        setContentView(R.layout.swipe_data_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.swipe_data_tb);
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
        // setSupportActionBar just above is what lets getSupportActionBar return the toolbar here.
        getSupportActionBar().setTitle(R.string.nav_notifications);

        AppBarLayout abl = (AppBarLayout) findViewById(R.id.swipe_data_abl);

        // Fragments and titles are paired by index, so each add to one list needs a matching add
        // to the other at the same position.
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        // Notification type 0: social
        fragments.add (new NotificationsFragment()
                                .setNotificationType(0)
                                .passAppBarForChangeListener (abl)
        );
        titles.add(this.getString(R.string.title_social));

        // Notification type 1: forum
        fragments.add(new NotificationsFragment()
                                .setNotificationType(1)
                                .passAppBarForChangeListener(abl)
        );
        titles.add(this.getString(R.string.title_forum));

        setupViewPager(
                        (ViewPager) findViewById (R.id.swipe_data_vp),
                        (TabLayout) findViewById (R.id.swipe_data_tl),
                        fragments, titles);

        // Sent here for the starting page because the listener below reports only page selections.
        GoogleAnalyticsUtils.trackThisScreen("Notifications_Social");

        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (getViewPager() != null) {
                    // The cast assumes the pager's adapter is a ViewPagerAdapter;
                    // getItem(position) returns the fragment at that index, so position 1 gives
                    // the forum fragment.
                    Fragment fragment =  ((ViewPagerAdapter)getViewPager().getAdapter()).getItem(position);
                    if (fragment instanceof NotificationsFragment) {
                        // Types other than 0 and 1 fall through the switch and send no tracking
                        // event.
                        switch (((NotificationsFragment)fragment).getNotificationType()) {
                            case 0: GoogleAnalyticsUtils.trackThisScreen("Notifications_Social"); break;
                            case 1: GoogleAnalyticsUtils.trackThisScreen("Notifications_Forum"); break;
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

}
