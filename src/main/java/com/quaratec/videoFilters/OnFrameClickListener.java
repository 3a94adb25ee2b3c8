package com.quaratec.videoFilters;

/**
 * This is a callback interface for the clicks on the frames
 */
public interface OnFrameClickListener {
    
 	/**
 	 * frameNum is the zero-based position of the clicked frame in the strip.
 	 */
 	public void onFrameClicked(int frameNum);
}
