package com.quaratec.objects;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaTagSpec implements Parcelable {

    public static final String CLASS_NAME = MediaTagSpec.class.getSimpleName();

    //region FIELDS
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;

    public static final String PARAM_MEDIA_TAG_SPEC_ARRAY = "MediaTags";

    public String username = null;
    public String userId = null;

    // Coordinates in ImageView Units
    public int left = 0;
    public int right = 0;
    public int bottom = 0;
    public int top = 0;
    //endregion


    //region CONSTRUCTORS
    protected MediaTagSpec (Parcel in) {
        // Reads must follow writeToParcel's order exactly: username, userId, left, right, bottom,
        // top.
        this.username = in.readString();
        this.userId = in.readString();
        this.left = in.readInt();
        this.right = in.readInt();
        this.bottom = in.readInt();
        this.top = in.readInt();
    }

    /**
     * Only left and top come from the point; right and bottom stay 0 and userId stays null.
     */
    public MediaTagSpec(final String username, final Point location) {
        this.username = username;
        this.userId = null;

        this.left = location.x;
        this.top = location.y;
    }


    //endregion

    //region Parcelable Interface Methods
    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    // Marshall this object into the Parcel (dest)
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor reads back, so change both
        // together.
        dest.writeString(this.username);
        dest.writeString(this.userId);
        dest.writeInt(this.left);
        dest.writeInt(this.right);
        dest.writeInt(this.bottom);
        dest.writeInt(this.top);
    }

    public static final Creator<MediaTagSpec> CREATOR = new Creator<MediaTagSpec>() {
        // Create a new instance of MediaTagSpec, filling it from the Parcelable Object passed in (in)
        @Override
        public MediaTagSpec createFromParcel (Parcel in) {
            return new MediaTagSpec(in);
        }

        // Create an array of length (size)
        @Override
        public MediaTagSpec[] newArray (int size) {
            return new MediaTagSpec[size];
        }
    };
    //endregion
}
