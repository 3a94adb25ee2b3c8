package com.quaratec.events;

import com.parse.ParseException;

/**
 * Posted to the event bus after an effort to unlink a Facebook account from Parse is made, either success or failure
 */
public class ParseFacebookUnlinkEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * The exception field is final; a null value means the unlink call reported no error.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = ParseFacebookUnlinkEvent.class.getSimpleName();


    // Members
    private final ParseException mException;

    // Constructors
    public ParseFacebookUnlinkEvent(ParseException e) {
        // The event cannot be changed once it is constructed.
        this.mException = e;
    }

    // Getters/Setters
    public ParseException getException() { return mException; }

}
