/*
 * Base type for streams of Media, with the media type names treated as supported.
 */
package com.quaratec.cloud;

public abstract class MediaStream
extends Stream<Media>
{
	public static final String[] SUPPORTED_MEDIA_TYPES = {"image", "video"};
}
