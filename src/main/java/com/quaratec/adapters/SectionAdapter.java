package com.quaratec.adapters;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter that also takes the list's clicks (views/HeaderListView forwards them to onItemClick).
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	public static final String CLASS_NAME = SectionAdapter.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;
}
