/*
 * Marker type without fields; the default constructor yields instances carrying no data.
 */
package com.quaratec.services;

public class CompressionUploadStartedEvent 
{
	public static final String CLASS_NAME = CompressionUploadStartedEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
}
