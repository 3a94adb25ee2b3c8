/*
 * A Parse subclass for the "Notifications" class. It gives typed access to the type, fromUser,
 * media and comment fields, and has a setType that returns the object for chaining.
 */
package com.quaratec.cloud;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Notifications")
public class Notifications
extends ParseObject
{
	private final String KEY_TYPE = "type";
	private final String KEY_FROM_USER = "fromUser";
	private final String KEY_MEDIA = "media";
	private final String KEY_COMMENT = "comment";

	public final static String TYPE_FOLLOW = "follow";
	/**
	 * The stored value is "thumbsUp", not "like", which TYPE_LIKE_MEDIA uses.
	 */
	public final static String TYPE_LIKE_COMMENT = "thumbsUp";
	public final static String TYPE_LIKE_MEDIA = "like";
	public final static String TYPE_COMMENT = "comment";
	public final static String TYPE_REQUEST = "request";
	public final static String TYPE_MENTION = "mention";
	public final static String TYPE_TAG = "tag";

	//=========================================================================
	public Notifications()
	{

	}

	//=========================================================================
	public User getUser()
	{
		// Returns null when fromUser is unset. The cast throws if the stored object is not a User.
		return (User)get(KEY_FROM_USER);
	}

	//=========================================================================
	public String getType()
	{
		return getString(KEY_TYPE);
	}

	//=========================================================================
	public Media getMedia()
	{
		return (Media)get(KEY_MEDIA);
	}

	//=========================================================================
	public MediaComments getComment()
	{
		return (MediaComments)get(KEY_COMMENT);
	}

	//=========================================================================
	public Notifications setType(String type)
	{
		// Changes only the local object until it is saved. Returns this so calls can be chained.
		put(KEY_TYPE, type);

		return this;
	}
}
