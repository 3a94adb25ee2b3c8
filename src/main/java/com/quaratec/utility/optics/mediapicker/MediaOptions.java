package com.quaratec.utility.optics.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * How the crop screens crop a picked photo: the crop frame's aspect ratio and whether it is
 * fixed, whether the crop is a cover photo (saved at half height), and the file the crop is
 * written to (null for a new temp file).
 */
public class MediaOptions implements Parcelable
{
	private int mAspectX;
	private int mAspectY;
	private boolean mFixAspectRatio;
	private boolean mCoverPhoto;
	private File mCroppedFile;
	
	public MediaOptions(int aspectX, int aspectY, boolean fixAspectRatio, boolean coverPhoto, File croppedFile)
	{
		mAspectX = aspectX;
		mAspectY = aspectY;
		mFixAspectRatio = fixAspectRatio;
		mCoverPhoto = coverPhoto;
		mCroppedFile = croppedFile;
	}
	
	private MediaOptions(Parcel in)
	{
		mAspectX = in.readInt();
		mAspectY = in.readInt();
		mFixAspectRatio = in.readByte() != 0;
		mCoverPhoto = in.readByte() != 0;
		String croppedPath = in.readString();
		mCroppedFile = croppedPath != null ? new File(croppedPath) : null;
	}
	
	public int getAspectX()
	{
		return mAspectX;
	}
	
	public int getAspectY()
	{
		return mAspectY;
	}
	
	public boolean isFixAspectRatio()
	{
		return mFixAspectRatio;
	}
	
	public boolean isCoverPhoto()
	{
		return mCoverPhoto;
	}
	
	public File getCroppedFile()
	{
		return mCroppedFile;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mAspectX);
		dest.writeInt(mAspectY);
		dest.writeByte((byte)(mFixAspectRatio ? 1 : 0));
		dest.writeByte((byte)(mCoverPhoto ? 1 : 0));
		dest.writeString(mCroppedFile != null ? mCroppedFile.getAbsolutePath() : null);
	}
	
	public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>()
	{
		@Override
		public MediaOptions createFromParcel(Parcel in)
		{
			return new MediaOptions(in);
		}
		
		@Override
		public MediaOptions[] newArray(int size)
		{
			return new MediaOptions[size];
		}
	};
}
