package com.quaratec.events;

import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

/**
 * Posted to the event bus after an effort to retrieve a Twitter user's email is made, either success or failure
 */
public class TwitterEmailRequestEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * Success is an explicit flag and is not derived from the result or the exception, so the
     * three are kept separately.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = TwitterEmailRequestEvent.class.getSimpleName();


    // Members
    private boolean mSuccess;
    private Result<String> mResult;
    private TwitterException mException;

    // Constructors
    public TwitterEmailRequestEvent(boolean success, Result<String> result, TwitterException e) {
        mSuccess = success;
        mResult = result;
        mException = e;
    }

    // Getters/Setters
    public boolean isSuccess() { return mSuccess; }

    public Result<String> getResult() { return mResult; }

    /**
     * Replaces the result only; isSuccess() is unchanged.
     */
    public void setResult(Result<String> result) { mResult = result; }

    public TwitterException getException() { return mException; }

}
