/*
 * Carries the outcome of one request for Facebook publish permissions as a status, the login
 * result and any exception, all taken from the constructor. The status and result can be replaced
 * through setters after construction, while the exception can only be read.
 */
package com.quaratec.events;

import com.quaratec.utility.SocialMediaUtils;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Posted to the event bus after an effort to retrieve Facebook publish permissions is made, either success or failure
 */
public class FacebookPublishActionsEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FacebookPublishActionsEvent.class.getSimpleName();

    // Members
    private SocialMediaUtils.FacebookStatus mStatus;
    private LoginResult mLoginResult;
    /**
     * No setter exists for this field, so it keeps whatever the constructor received, null
     * included.
     */
    private FacebookException mException;

    // Constructors
    public FacebookPublishActionsEvent(SocialMediaUtils.FacebookStatus status, LoginResult loginResult, FacebookException exception) {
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
