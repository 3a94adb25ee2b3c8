/*
 * Callbacks for sign-up completion and for receiving SignupFragment.TwitterInfo, each paired with
 * an Exception.
 */
package com.quaratec.listeners;

import com.quaratec.fragments.SignupFragment;

public interface SignupListener {
    void onSignup(Exception e);
    void onTwitterInfo(SignupFragment.TwitterInfo twitterInfo, Exception e);
}
