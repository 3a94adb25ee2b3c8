/*
 * Mutable holder for a file, its name, its directory and a folder name, each null until set.
 */
package com.quaratec.videoFilters.trimmer;

import java.io.File;

public class SaveVideoFileInfo {
    public File mFile = null;
    public String mFileName = null;
    public File mDirectory = null;
    public String mFolderName = null;

}
