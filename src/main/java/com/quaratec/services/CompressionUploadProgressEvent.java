/*
 * Immutable pair of an integer progress and a percentage string, fixed at construction.
 */
package com.quaratec.services;

public class CompressionUploadProgressEvent 
{
	public static final String CLASS_NAME = CompressionUploadProgressEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
	
	private final int mProgress;
	private final String mProgressPercentage;
	
	/**
	 * Neither value is range-checked or derived from the other, so callers must supply them
	 * consistent.
	 */
	public CompressionUploadProgressEvent(int progress, String progressPercentage)
	{
		mProgress = progress;
		mProgressPercentage = progressPercentage;
	}
	
	public int getProgress()
	{
		return mProgress;
	}
	
	public String getProgressPercentage()
	{
		return mProgressPercentage;
	}
}
