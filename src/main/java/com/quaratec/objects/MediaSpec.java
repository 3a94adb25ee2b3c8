/*
 * Describes one piece of media as a Serializable value: a path that may be a local file path or a
 * URL, an integer type from the TYPE_ constants, an optional thumbnail path, and, for cloud media,
 * the Parse objectId. The first two constructors take the type and path from the caller; the
 * ParseObject constructor reads the URL from the file column and marks the media TYPE_CLOUD.
 * isRemote and isLocal classify path by URL validity and by file existence, and toString prefers
 * path, then objectId.
 */
package com.quaratec.objects;

import android.webkit.URLUtil;

import com.quaratec.parse.ParseDomain;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.Serializable;

public class MediaSpec implements Serializable {

    private static final long serialVersionUID = 0;

    public static final String PARAM_MEDIA_SPEC = "media";

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_CLOUD = 3;

    public String path = null;              // Points to the data Source (local file or cloud URL)
    public int type = TYPE_UNKNOWN;
    public String thumbnail = null;
    public String objectId = null;

    public int rotation = 0;
    public boolean selfie = false;

    public MediaSpec(int type, String path) {
        this.path = path;
        this.type = type;
        this.thumbnail = null;
    }

    public MediaSpec(int type, String path, String thumbnail) {
        this.path = path;
        this.type = type;
        this.thumbnail = thumbnail;
    }

    /**
     * If the Media object yields a null ParseFile, the getUrl call below throws
     * NullPointerException.
     */
    public MediaSpec(ParseObject media) {
        type = TYPE_CLOUD;
        ParseFile file = media.getParseFile(ParseDomain.Media.COL_FILE);
        path = file.getUrl();
        objectId = media.getObjectId();
    }

    public boolean thumbnailExists() {
        if (thumbnail != null) {
            File file = new File(thumbnail);
            return file.exists();
        }
        return false;
    }

    /**
     * Both this and isLocal can be false at once, for example for a non-URL path to a file that no
     * longer exists.
     */
    public boolean isRemote() {
        if (path != null) {
            return URLUtil.isValidUrl(path);
        }
        return false;
    }
    /**
     * Checks the disk on each call, so the result can change as files are created or deleted.
     */
    public boolean isLocal() {
        if (path != null) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    @Override
    public String toString() {
        if (path != null) return path;
        if (objectId != null) return objectId;
        return super.toString();
    }
}
