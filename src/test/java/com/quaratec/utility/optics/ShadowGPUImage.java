package com.quaratec.utility.optics;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's GPU, which the host lacks (no OpenGL ES): GPUImage hands back the picture
 * unfiltered, at its own size.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {

	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected void setFilter(GPUImageFilter filter) {
	}

	@Implementation
	protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}
}
