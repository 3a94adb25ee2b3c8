package com.quaratec.activities;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Base for the drawer screens made of swipeable tabs (Explore, Notifications). Subclasses set
 * their own layout, then hand the pager, the tab strip and parallel lists of fragments and titles
 * to setupViewPager.
 */
public abstract class SwipeDataActivity extends BaseActivity {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = SwipeDataActivity.class.getSimpleName();

	private ViewPager mViewPager;

	protected void setupViewPager(ViewPager viewPager, TabLayout tabLayout, List<Fragment> fragments, List<String> titles) {
		mViewPager = viewPager;
		mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragments, titles));
		tabLayout.setupWithViewPager(mViewPager);
	}

	protected void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		if (mViewPager != null) {
			mViewPager.addOnPageChangeListener(listener);
		}
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public static class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragments;
		private final List<String> mTitles;

		public ViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
			super(fragmentManager);
			mFragments = fragments;
			mTitles = titles;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}
	}
}
