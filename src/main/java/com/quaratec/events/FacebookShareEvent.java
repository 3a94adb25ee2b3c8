/*
 * Records how a Facebook share ended, with each constructor choosing one outcome. An exception
 * alone leaves both flags false, a Sharer.Result marks the event successful, and the boolean
 * constructor marks it cancelled. The flag setters are private, so the flags are fixed once
 * constructed and only the result can be replaced.
 */
package com.quaratec.events;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;

public class FacebookShareEvent {

    //
    // Constants
    //
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FacebookShareEvent.class.getSimpleName();

    //
    // Members
    //
    boolean mCancelled = false;
    boolean mSuccessful = false;

    private FacebookException mException = null;
    private Sharer.Result mResult;

    //
    // Constructors
    //

    public FacebookShareEvent(FacebookException e) {
        mException = e;
    }

    public FacebookShareEvent(Sharer.Result result) {
        mResult = result;
        setSuccessful(true);
    }

    public FacebookShareEvent(boolean cancelled) {
        mCancelled = cancelled;
        // Overwrites the assignment above, so the event is cancelled whatever argument is passed.
        setCancelled(true);
    }

    //
    // Getters/Setters
    //
    public Sharer.Result getResult() {
        return mResult;
    }

    public void setResult(Sharer.Result result) {
        mResult = result;
    }

    //
    // Methods
    //
    public boolean isSuccessful() {
        return mSuccessful;
    }

    private void setSuccessful(boolean successful) {
        mSuccessful = successful;
    }

    public FacebookException getException() {
        return mException;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

}
