/*
 * Lets a Forum travel through Android Parcels, for example in Intent extras. writeToParcel writes
 * only a string key returned by SharedState.put, and the Parcel constructor looks the Forum up
 * again with SharedState.get. No field of the forum itself goes into the parcel.
 */
package com.quaratec.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.utility.SharedState;

public class ForumParcelableWrapper implements Parcelable
{
    private final Forum mForum;
    public static final Creator<ForumParcelableWrapper> CREATOR = new Creator<ForumParcelableWrapper>()
    {
        @Override
        public ForumParcelableWrapper createFromParcel(Parcel source)
        {
            return new ForumParcelableWrapper(source);
        }

        @Override
        public ForumParcelableWrapper[] newArray(int size)
        {
            return new ForumParcelableWrapper[size];
        }
    };

    public ForumParcelableWrapper(Forum forum)
    {
        mForum = forum;
    }

    public ForumParcelableWrapper(Parcel source)
    {
        String key = source.readString();
        mForum = (Forum) SharedState.get(key);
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
        // Reads the raw title field, so this can be null where Forum.getTitle would give an empty
        // string.
        return mForum.getString("title");
    }

    public Forum getForum()
    {
        return mForum;
    }
}
