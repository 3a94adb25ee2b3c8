/*
 * Carries the outcome of one Facebook login attempt as a status, the login result and any
 * exception, all set by the constructor. Afterwards the status and result can be swapped through
 * setters, while the exception is read-only.
 */
package com.quaratec.events;

import com.quaratec.utility.SocialMediaUtils;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Posted to the event bus after an attempt to log in to Facebook is made, either success or failure
 */
public class FacebookLoginEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FacebookLoginEvent.class.getSimpleName();

    // Members
    private SocialMediaUtils.FacebookStatus mStatus;
    private LoginResult mLoginResult;
    /**
     * No setter exists for this field, so it keeps whatever the constructor received, null
     * included.
     */
    private FacebookException mException;

    // Constructors
    public FacebookLoginEvent(SocialMediaUtils.FacebookStatus status, LoginResult loginResult, FacebookException exception) {
        mStatus = status;
        mLoginResult = loginResult;
        mException = exception;
    }

    // Getters/Setters
    public SocialMediaUtils.FacebookStatus getStatus() { return mStatus; }

    public void setStatus(SocialMediaUtils.FacebookStatus status) { mStatus = status; }

    public LoginResult getLoginResult() { return mLoginResult; }

    public void setLoginResult(LoginResult loginResult) { mLoginResult = loginResult; }

    public FacebookException getException() { return mException; }

}
