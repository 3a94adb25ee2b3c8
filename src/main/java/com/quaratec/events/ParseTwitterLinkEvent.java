package com.quaratec.events;

import com.parse.ParseException;

/**
 * Posted to the event bus after an effort to link a Twitter account with a Parse account is made, either success or failure
 */
public class ParseTwitterLinkEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * The exception field is final; a null value means the link call reported no error.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = ParseTwitterLinkEvent.class.getSimpleName();


    // Members
    private final ParseException mException;

    // Constructors
    public ParseTwitterLinkEvent(ParseException mException) {
        // The parameter is named like the field, so "this." is required here.
        this.mException = mException;
    }

    // Getters/Setters
    public ParseException getException() { return mException; }

}
