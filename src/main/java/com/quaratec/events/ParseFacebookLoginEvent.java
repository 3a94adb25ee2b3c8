package com.quaratec.events;

import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Posted to the event bus after an effort to log in to Parse with a Facebook account is made, either success or failure
 */
public class ParseFacebookLoginEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    /**
     * Holds the user and exception from the login attempt; either may be null. The user can be
     * replaced through setParseUser().
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = ParseFacebookLoginEvent.class.getSimpleName();

    // Members
    private ParseUser mParseUser;
    private ParseException mException;

    // Constructors
    public ParseFacebookLoginEvent(ParseUser parseUser, ParseException e) {
        // Both arguments are stored as given.
        mParseUser = parseUser;
        mException = e;
    }

    // Getters/Setters
    public ParseUser getParseUser() { return mParseUser; }

    public void setParseUser(ParseUser parseUser) { mParseUser = parseUser; }

    public ParseException getException() { return mException; }

}
