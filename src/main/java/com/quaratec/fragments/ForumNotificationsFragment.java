/*
 * Shows the forum notifications screen by inflating a fixed layout, with no state or arguments.
 */
package com.quaratec.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.R;
import com.quaratec.utility.Dlog;

public class ForumNotificationsFragment extends Fragment {
    private static final boolean DEBUG_METHOD_CALLS = false;
    private static final boolean DEBUG_THIS = false;
    private static final String CLASS_NAME = ForumNotificationsFragment.class.getSimpleName();

    /**
     * Factory that takes no arguments and returns a new instance.
     */
    public static ForumNotificationsFragment getInstance() {
        ForumNotificationsFragment forumNotificationsFragment = new ForumNotificationsFragment();

        return forumNotificationsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forum_notifications, container, false);
    }

    @Override
    public void onDestroy() {
        // Logs the teardown only when DEBUG_METHOD_CALLS is set.
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
        super.onDestroy();
    }
}
