package com.quaratec.events;

import com.quaratec.objects.SocialUserInfo;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

/**
 * Posted to the event bus after an effort to retrieve Twitter user info is made, either success or failure
 */
public class TwitterUserInfoEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * All fields are final and have no setters. The User type here is the Twitter SDK model.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = TwitterUserInfoEvent.class.getSimpleName();


    // Members
    private final SocialUserInfo mSocialUserInfo;
    private final Result<User> mResult;
    private final TwitterException mException;

    // Constructors
    public TwitterUserInfoEvent(SocialUserInfo socialUserInfo, Result<User> result, TwitterException e) {
        // Any argument may be null; values are stored as given.
        mSocialUserInfo = socialUserInfo;
        mResult = result;
        mException = e;
    }

    // Getters/Setters
    public SocialUserInfo getSocialUserInfo() { return mSocialUserInfo; }

    public Result<User> getResult() { return mResult; }

    public TwitterException getException() { return mException; }

}
