/*
 * Extends FragmentTabHost so that a tab registered with an Activity class launches that Activity
 * instead of showing a fragment. addTab records such classes by tab index, and setCurrentTab
 * consults that map to either start the Activity or fall back to normal fragment switching.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * HybridTabHost (FragmentTabHost + TabHost without content) implementation to allow
 * some tabs to start Activities.
 * <p/>
 */
public class HybridTabHost extends FragmentTabHost {

    private HashMap<Integer, Class<?>> mTabActivities = new HashMap<Integer, Class<?>>();

    public HybridTabHost(Context context) {
        super(context);
    }

    public HybridTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentTab(int index) {
        // An Activity tab never calls super, so the selected tab stays unchanged.
        if (mTabActivities.containsKey(index)) { // If Activity Tab
            Intent intent = new Intent(getContext(), mTabActivities.get(index));
            getContext().startActivity(intent);
        } else { // If Fragment Tab
            super.setCurrentTab(index);
        }
    }

    @Override
    public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
        if (Activity.class.isAssignableFrom(clazz)) { // If Activity Tab
            // The count is read before super.addTab adds this tab, so it equals the new tab's
            // index; the third tab added is stored under key 2.
            mTabActivities.put(getTabWidget().getTabCount(), clazz);
        }
        super.addTab(tabSpec, clazz, args);
    }
}
