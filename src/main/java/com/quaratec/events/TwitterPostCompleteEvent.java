package com.quaratec.events;

import com.twitter.sdk.android.core.TwitterException;

/**
 * Posted to the event bus after an attempt to post to Twitter is made
 */
public class TwitterPostCompleteEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * Success is an explicit flag and defaults to false; the exception is stored as given.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = TwitterPostCompleteEvent.class.getSimpleName();


    // Members
    private boolean mSuccess = false;
    private TwitterException mException;

    // Constructors
    public TwitterPostCompleteEvent(boolean success, TwitterException exception) {
        mSuccess = success;
        mException = exception;
    }

    // Getters/Setters
    public boolean isSuccess() { return mSuccess; }

    /**
     * Changing the flag does not clear or set the exception.
     */
    public void setSuccess(boolean success) { mSuccess = success; }

    public TwitterException getException() { return mException; }

}
