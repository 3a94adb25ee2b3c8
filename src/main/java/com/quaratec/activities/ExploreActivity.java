/*
 * Builds the Explore screen: five tabbed pages in a swiping pager, with an analytics screen name
 * reported as the user moves between tabs. onCreate sets up the toolbar and drawer, then creates
 * grid and card fragments, each tagged with a show type and handed the app bar. It passes them
 * with their titles to setupViewPager from SwipeDataActivity. A page change listener reads the
 * selected fragment's class and show type to pick the screen name, and the options menu offers a
 * search action that opens SearchActivity.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quaratec.R;
import com.quaratec.fragments.MultiColumnCardViewFragment;
import com.quaratec.fragments.MultiColumnGridViewFragment;
import com.quaratec.utility.GoogleAnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ExploreActivity extends SwipeDataActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise each lookup returns
        // null.
        setContentView(R.layout.swipe_data_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.swipe_data_tb);
        // setSupportActionBar has to run before getSupportActionBar, which would otherwise return
        // no action bar to set the title on.
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
        getSupportActionBar().setTitle(R.string.nav_explore);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.swipe_data_abl);
        // The two lists are filled in pairs, so the title at each index labels the fragment at the
        // same index; adding to one list without the other would shift every tab label after it.
        List<Fragment> fragments = new ArrayList<>();
        List<String> fragmentTitles = new ArrayList<>();

        // Grid show types: 0 = trending, 1 = latest, 2 = forum
        // Card show types: 0 = users, 1 = hashtags
        fragments.add(new MultiColumnGridViewFragment()
                .setShowType(0)
                .passAppBarForChangeListener(appBarLayout));
        fragmentTitles.add(getString(R.string.title_trending));

        fragments.add(new MultiColumnCardViewFragment()
                .setShowType(1)
                .passAppBarForChangeListener(appBarLayout));
        fragmentTitles.add(getString(R.string.title_hashtags));

        fragments.add(new MultiColumnGridViewFragment()
                .setShowType(2)
                .passAppBarForChangeListener(appBarLayout));
        fragmentTitles.add(getString(R.string.title_forums));

        fragments.add(new MultiColumnCardViewFragment()
                .setShowType(0)
                .passAppBarForChangeListener(appBarLayout));
        fragmentTitles.add(getString(R.string.title_users));

        fragments.add(new MultiColumnGridViewFragment()
                .setShowType(1)
                .passAppBarForChangeListener(appBarLayout));
        fragmentTitles.add(getString(R.string.title_latest));

        setupViewPager((ViewPager) findViewById(R.id.swipe_data_vp),
                (TabLayout) findViewById(R.id.swipe_data_tl), fragments, fragmentTitles);

        // Only the starting page is tracked here, matching the trending grid added first; later
        // tab changes are reported by the listener below.
        GoogleAnalyticsUtils.trackThisScreen("Explore_Trending");

        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (getViewPager() != null) {
                    // The screen name comes from the fragment's class and show type rather than
                    // from the position, so reordering the tabs above keeps each tab's tracking
                    // name. For example, position 1 holds a card fragment with show type 1, which
                    // reports Explore_Hashtags.
                    Fragment frag = ((ViewPagerAdapter) getViewPager().getAdapter()).getItem(position);
                    if (frag instanceof MultiColumnCardViewFragment) {
                        int showType = ((MultiColumnCardViewFragment) frag).getShowType();
                        switch (showType) {
                            case 1:
                                GoogleAnalyticsUtils.trackThisScreen("Explore_Hashtags");
                                break;
                            case 0:
                                GoogleAnalyticsUtils.trackThisScreen("Explore_Users");
                                break;
                            // Any other card show type reports no screen.
                            default:
                                break;
                        }
                    } else if (frag instanceof MultiColumnGridViewFragment) {
                        int showType = ((MultiColumnGridViewFragment) frag).getShowType();
                        switch (showType) {
                            case 0:
                                GoogleAnalyticsUtils.trackThisScreen("Explore_Trending");
                                break;
                            case 2:
                                GoogleAnalyticsUtils.trackThisScreen("Explore_Forum");
                                break;
                            case 1:
                                GoogleAnalyticsUtils.trackThisScreen("Explore_Latest");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_start_search, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled;
        // The search item opens SearchActivity and consumes the click; every other item is left to
        // the superclass.
        if (item.getItemId() == R.id.search) {
            startActivity(new Intent(ExploreActivity.this, SearchActivity.class));
            wasHandled = true;
        } else {
            wasHandled = super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

}
