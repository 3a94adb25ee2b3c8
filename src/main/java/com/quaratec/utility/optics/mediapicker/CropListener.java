package com.quaratec.utility.optics.mediapicker;

/**
 * Implemented by the activity hosting the crop fragments; called with the item once its crop is
 * saved.
 */
public interface CropListener
{
	void onSuccess(MediaItem mediaItem);
}
