/*
 * Holds one final success flag, passed in directly rather than derived from a file as in the
 * download-finished type.
 */
package com.quaratec.services;

public class CompressionUploadFinishedEvent 
{
	public static final String CLASS_NAME = CompressionUploadFinishedEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;

	private final boolean mSuccessful;
	
	public CompressionUploadFinishedEvent(boolean successful)
	{
		mSuccessful = successful;
	}
	
	public boolean isSuccessful()
	{
		return mSuccessful;
	}
}
