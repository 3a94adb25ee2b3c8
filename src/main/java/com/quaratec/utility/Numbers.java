/*
 * Shared numeric constants: target image width and height, activity request codes for taking or
 * choosing a photo or video, and list indexes for the same four choices, where each request code
 * equals 999 minus its choice index.
 */
package com.quaratec.utility;

public class Numbers {

    public static final int IMAGES_DESIRED_WIDTH = 1080;
    public static final int IMAGES_DESIRED_HEIGHT = 1080;

    // Request codes.
    public static final int REQUEST_CODE_TAKE_PHOTO = 999;
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 998;
    public static final int REQUEST_CODE_TAKE_VIDEO = 997;
    public static final int REQUEST_CODE_CHOOSE_VIDEO = 996;

    // Choice indexes
    public static final int CHOICE_TAKE_PHOTO = 0;
    public static final int CHOICE_CHOOSE_PHOTO = 1;
    public static final int CHOICE_TAKE_VIDEO = 2;
    public static final int CHOICE_CHOOSE_VIDEO= 3;

}
