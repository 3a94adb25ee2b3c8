/*
 * Marker type with no state; only its class and constant name carry meaning.
 */
package com.quaratec.services;

public class CompressionDownloadStartedEvent 
{
	public static final String CLASS_NAME = CompressionDownloadStartedEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
}
