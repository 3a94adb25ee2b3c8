/*
 * Holds a compressed video File and a success flag derived from it; no setters exist, so both stay
 * fixed.
 */
package com.quaratec.services;

import java.io.File;

public class CompressionDownloadFinishedEvent 
{
	public static final String CLASS_NAME = CompressionDownloadFinishedEvent.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
	
	private boolean mSuccessful;
	private File mCompressedVidFile;
	
	public CompressionDownloadFinishedEvent(File compressedVidFile)
	{
		// A null file yields a failed event, so isSuccessful() is false exactly when the file
		// getter returns null.
		if(compressedVidFile != null)
		{
			mSuccessful = true;
			mCompressedVidFile = compressedVidFile;
		}
		else
		{
			mSuccessful = false;
			mCompressedVidFile = null;
		}
	}
	
	public boolean isSuccessful()
	{
		return mSuccessful;
	}
	
	public File getCompressedVidFile()
	{
		return mCompressedVidFile;
	}
}
