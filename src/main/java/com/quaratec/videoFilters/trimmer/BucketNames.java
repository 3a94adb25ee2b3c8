/*
 * Holds constant folder names and relative paths, two of them nested with a slash, for other code
 * to refer to by name.
 */
package com.quaratec.videoFilters.trimmer;

public class BucketNames
{
    public static final String CAMERA = "DCIM/Camera";
    public static final String EDITED_ONLINE_PHOTOS = "EditedOnlinePhotos";
    public static final String DOWNLOAD = "download";
    public static final String IMPORTED = "Imported";
    public static final String SCREENSHOTS = "Pictures/Screenshots";
}
