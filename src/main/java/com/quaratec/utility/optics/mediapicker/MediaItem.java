package com.quaratec.utility.optics.mediapicker;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.utility.optics.mediapicker.utils.MediaUtils;

/**
 * One picked photo (type 1) or video (type 2): the URI it came from and, for a cropped photo,
 * the file URI of the crop.
 */
public class MediaItem implements Parcelable
{
	private int mType;
	private Uri mUriOrigin;
	private Uri mUriCropped;
	private boolean mCoverPhoto;
	
	public MediaItem(int type, Uri uriOrigin)
	{
		mType = type;
		mUriOrigin = uriOrigin;
	}
	
	private MediaItem(Parcel in)
	{
		mType = in.readInt();
		mUriOrigin = in.readParcelable(Uri.class.getClassLoader());
		mUriCropped = in.readParcelable(Uri.class.getClassLoader());
		mCoverPhoto = in.readByte() != 0;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public boolean isPhoto()
	{
		return mType == 1;
	}
	
	public boolean isVideo()
	{
		return mType == 2;
	}
	
	public Uri getUriOrigin()
	{
		return mUriOrigin;
	}
	
	public void setUriOrigin(Uri uriOrigin)
	{
		mUriOrigin = uriOrigin;
	}
	
	public Uri getUriCropped()
	{
		return mUriCropped;
	}
	
	public void setUriCropped(Uri uriCropped)
	{
		mUriCropped = uriCropped;
	}
	
	public void setCoverPhoto(boolean coverPhoto)
	{
		mCoverPhoto = coverPhoto;
	}
	
	/**
	 * The file path of the original: a file URI's own path, or the media store's path for a
	 * content URI (null when the store has none).
	 */
	public String getPathOrigin(Context context)
	{
		return getFilePath(context, mUriOrigin);
	}
	
	/**
	 * The file path of the crop, or null when there is no crop.
	 */
	public String getPathCropped(Context context)
	{
		return mUriCropped != null ? getFilePath(context, mUriCropped) : null;
	}
	
	/**
	 * The crop's path when there is one, otherwise the original's.
	 */
	public String getPath(Context context)
	{
		return mUriCropped != null ? getPathCropped(context) : getPathOrigin(context);
	}
	
	private String getFilePath(Context context, Uri uri)
	{
		if(isVideo())
			return MediaUtils.getRealVideoPathFromURI(context.getContentResolver(), uri);
		return MediaUtils.getRealImagePathFromURI(context.getContentResolver(), uri);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mType);
		dest.writeParcelable(mUriOrigin, flags);
		dest.writeParcelable(mUriCropped, flags);
		dest.writeByte((byte)(mCoverPhoto ? 1 : 0));
	}
	
	public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>()
	{
		@Override
		public MediaItem createFromParcel(Parcel in)
		{
			return new MediaItem(in);
		}
		
		@Override
		public MediaItem[] newArray(int size)
		{
			return new MediaItem[size];
		}
	};
}
