/*
 * Stateless marker type; an instance carries no data beyond its class.
 */
package com.quaratec.services;

public class CompressionStartedEvent 
{
	public static final String CLASS_NAME = CompressionStartedEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
}
