package com.quaratec.events;

import com.twitter.sdk.android.core.TwitterException;

/**
 * Posted to the event bus after an attempt to log in to Twitter is made, either success or failure
 */
public class TwitterLoginEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * Success is an explicit flag; the exception is stored as given and may be null.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = TwitterLoginEvent.class.getSimpleName();


    // Members
    private boolean mSuccess;
    private TwitterException mException;

    // Constructors
    public TwitterLoginEvent(boolean success, TwitterException exception) {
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
