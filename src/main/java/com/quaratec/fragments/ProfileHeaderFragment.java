/*
 * Declares a profile header Fragment that implements User.Listener and is built through a static
 * factory that attaches the caller's Bundle as its arguments; its listener callback takes no
 * action.
 */
package com.quaratec.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quaratec.cloud.User;

public class ProfileHeaderFragment extends Fragment implements User.Listener {

    public final static boolean DEBUG_THIS = false;
    public final static boolean DEBUG_METHOD_CALLS = false;
    public final static String CLASS_NAME = ProfileHeaderFragment.class.getSimpleName();

    private Integer mAssociation = -1;
    private User mCurrentUser;
    private User mUserWithProfile;

    private boolean mPrivateProfile = false;
    private boolean mReportedProfile = false;
    private boolean mSelfProfile = false;
    private boolean mCurrentUserBlocking = false;
    private int mPageNum;

    /**
     * Sets the arguments before the fragment is attached, as Fragment requires, so the Bundle is
     * kept when the system re-creates it.
     */
    public static ProfileHeaderFragment newInstance(Bundle args){
        ProfileHeaderFragment fragment = new ProfileHeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ignores every completed user action, its result and any exception.
     */
    @Override
    public void onUserActionComplete(User parseUser, int userAction, Object retObject, Exception exception) {

    }
}
