/*
 * Shows a fixed instruction layout with no interaction, and reports each view creation to
 * analytics.
 */
package com.quaratec.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.Utils;

public class InviteFriendsInstructionFragment extends Fragment {

    public static final String TAG = "InviteFriendsInstructionFragment";

    private static final boolean DEBUG_THIS = false;
    private static final String CLASS_NAME = InviteFriendsInstructionFragment.class.getSimpleName();
    private static final boolean DEBUG_METHOD_CALLS = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every onCreateView, so recreating the view logs another screen view.
        Utils.trackThisFragmentWithGA(getActivity(), this);

        return FontUtil.inflate(inflater, R.layout.fragment_invite_friends_how, container, false);
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);
        super.onDestroy();
    }
}
