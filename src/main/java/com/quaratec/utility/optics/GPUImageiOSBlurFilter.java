package com.quaratec.utility.optics;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * The frosted-glass blur of iOS: slightly desaturates, blurs strongly, then pulls every pixel's
 * luminance 60% of the way toward mid grey.
 */
public class GPUImageiOSBlurFilter extends GPUImageFilterGroup {

	private static final String LUMINANCE_RANGE_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
			"void main()\n" +
			"{\n" +
			"    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    mediump float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
			"    gl_FragColor = vec4(textureColor.rgb + (0.5 - luminance) * 0.6, textureColor.a);\n" +
			"}";

	public GPUImageiOSBlurFilter() {
		addFilter(new GPUImageSaturationFilter(0.8f));
		// Repeated wide Gaussian passes give the heavy blur.
		for (int i = 0; i < 3; i++)
			addFilter(new GPUImageGaussianBlurFilter(2f));
		addFilter(new GPUImageFilter(NO_FILTER_VERTEX_SHADER, LUMINANCE_RANGE_FRAGMENT_SHADER));
	}
}
