package com.quaratec.events;

import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Posted to the event bus after an effort to log in to Parse with a Twitter account is made, either success or failure
 */
public class ParseTwitterLoginEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    /**
     * Both fields are final and have no setters, so the event is immutable once posted.
     */
    public static final String CLASS_NAME = ParseTwitterLoginEvent.class.getSimpleName();

    // Members
    private final ParseUser mParseUser;
    private final ParseException mException;

    // Constructors
    public ParseTwitterLoginEvent(ParseUser parseUser, ParseException e) {
        // Either argument may be null; the constructor performs no checks.
        mParseUser = parseUser;
        mException = e;
    }

    // Getters/Setters
    public ParseUser getParseUser() { return mParseUser; }

    public ParseException getException() { return mException; }

}
