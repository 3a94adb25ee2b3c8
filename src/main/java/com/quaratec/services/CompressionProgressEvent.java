/*
 * Immutable pair of an integer progress and its display text, both final and fixed by the
 * constructor.
 */
package com.quaratec.services;

/**
 * Provides the progress of the video compressing service.
 */
public class CompressionProgressEvent 
{
	public static final String CLASS_NAME = CompressionProgressEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
	
	private final int mProgress;
	private final String mProgressPercentage;
	
	/**
	 * Values are stored unvalidated, so callers must keep the number and the string consistent
	 * themselves.
	 */
	public CompressionProgressEvent(int progress, String progressPercentage)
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
