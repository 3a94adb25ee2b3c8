package com.quaratec.utility.optics.mediapicker.activities;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the picker's fragments: keeps the host activity as mContext while attached.
 */
public class BaseFragment extends Fragment
{
	protected Context mContext;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext = activity;
	}
}
