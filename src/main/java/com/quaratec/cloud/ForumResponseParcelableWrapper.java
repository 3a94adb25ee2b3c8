/*
 * Does the same key-based parceling as ForumParcelableWrapper, but for a ForumResponse.
 * writeToParcel stores the object with SharedState.put and writes only the returned key. The
 * Parcel constructor casts whatever SharedState.get gives for that key back to ForumResponse.
 */
package com.quaratec.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.utility.SharedState;

public class ForumResponseParcelableWrapper implements Parcelable
{
    private final ForumResponse mForum;
    public static final Creator<ForumResponseParcelableWrapper> CREATOR = new Creator<ForumResponseParcelableWrapper>()
    {
        @Override
        public ForumResponseParcelableWrapper createFromParcel(Parcel source)
        {
            return new ForumResponseParcelableWrapper(source);
        }

        @Override
        public ForumResponseParcelableWrapper[] newArray(int size)
        {
            return new ForumResponseParcelableWrapper[size];
        }
    };

    public ForumResponseParcelableWrapper(ForumResponse forum)
    {
        mForum = forum;
    }

    public ForumResponseParcelableWrapper(Parcel source)
    {
        String key = source.readString();
        // The key read here is the one written by writeToParcel, the only value in the parcel.
        mForum = (ForumResponse) SharedState.get(key);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        String key = SharedState.put(mForum);
        dest.writeString(key);
    }

    @Override
    public String toString()
    {
        // Shows the response's raw text field, which may be null.
        return mForum.getString("text");
    }

    public ForumResponse getForumResponse()
    {
        return mForum;
    }
}
