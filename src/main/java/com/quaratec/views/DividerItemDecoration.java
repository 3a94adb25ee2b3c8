package com.quaratec.views;

import android.content.Context;

/**
 * The support library's divider (the theme's android:listDivider after every item), with the name
 * callers use for a vertical list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

	public static final int VERTICAL_LIST = VERTICAL;

	public DividerItemDecoration(Context context, int orientation) {
		super(context, orientation);
	}
}
