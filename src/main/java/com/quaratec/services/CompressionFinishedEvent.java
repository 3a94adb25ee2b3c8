/*
 * Records whether a finished operation succeeded, as a final flag fixed at construction and read
 * through isSuccessful().
 */
package com.quaratec.services;

public class CompressionFinishedEvent 
{
	public static final String CLASS_NAME = CompressionFinishedEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
	
	private final boolean mSuccessful;
	
	public CompressionFinishedEvent(boolean successful)
	{
		mSuccessful = successful;
	}
	
	public boolean isSuccessful()
	{
		return mSuccessful;
	}
}
