/*
 * Requires implementers to supply a MediaImageLoader through one getter method.
 */
package com.quaratec.utility.optics.mediapicker.activities;

import com.quaratec.utility.optics.mediapicker.imageloader.MediaImageLoader;

public interface FragmentHost{
	
	public MediaImageLoader getImageLoader();
	
}
