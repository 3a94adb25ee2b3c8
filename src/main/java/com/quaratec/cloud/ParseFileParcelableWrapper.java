/*
 * Lets a ParseFile travel where a Parcelable is needed. Writing stores the ParseFile in
 * SharedState and parcels only the key it returns. Reading fetches the object from SharedState by
 * that key. The file itself is never written into the parcel.
 */
package com.quaratec.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.utility.SharedState;
import com.parse.ParseFile;

public class ParseFileParcelableWrapper implements Parcelable
{
	private final ParseFile mParseFile;

	//=========================================================================
	public ParseFileParcelableWrapper(ParseFile parseFile)
	{
		mParseFile = parseFile;
	}

	//=========================================================================
	public ParseFileParcelableWrapper(Parcel in)
	{
		String key = in.readString();
		// The field holds whatever SharedState returns for the key, cast to ParseFile.
		mParseFile = (ParseFile) SharedState.get(key);
	}

	//=========================================================================
	@Override
	public int describeContents()
	{
		// The parcel holds only a string, with no file descriptors.
		return 0;
	}

	//=========================================================================
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The key returned by SharedState.put is the only data written to the parcel.
		String key = SharedState.put(mParseFile);
		dest.writeString(key);
	}

	//=========================================================================
	public static final Parcelable.Creator<ParseFileParcelableWrapper> CREATOR = new Parcelable.Creator<ParseFileParcelableWrapper>()
	{

		@Override
		public ParseFileParcelableWrapper createFromParcel(Parcel in)
		{
			return new ParseFileParcelableWrapper(in);
		}

		@Override
		public ParseFileParcelableWrapper[] newArray(int size)
		{
			return new ParseFileParcelableWrapper[size];
		}
	};

	//=========================================================================
	public ParseFile getParseFile()
	{
		// The file given to the constructor, or the one SharedState returned when this wrapper was
		// rebuilt from a parcel.
		return mParseFile;
	}
}
