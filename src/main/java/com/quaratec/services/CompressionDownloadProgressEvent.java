/*
 * Pairs an integer progress with a percentage string formatted by the caller; both are set once by
 * the constructor and only read afterwards.
 */
package com.quaratec.services;

public class CompressionDownloadProgressEvent 
{
	public static final String CLASS_NAME = CompressionDownloadProgressEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;

	private int mProgress;
	private String mProgressPercentage;
	
	/**
	 * Nothing is checked, so the two values may disagree.
	 */
	public CompressionDownloadProgressEvent(int progress, String progressPercentage)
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
