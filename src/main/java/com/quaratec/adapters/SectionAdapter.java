package com.quaratec.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * List adapter made of sections, each an optional header followed by its rows. Subclasses give
 * the sections; list positions are mapped to (section, row) here, and clicks on rows reach
 * onRowItemClick (views/HeaderListView forwards its list's clicks to onItemClick).
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	public static final String CLASS_NAME = SectionAdapter.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;

	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ROW = 1;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract Object getRowItem(int section, int row);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract boolean hasSectionHeaderView(int section);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	public abstract void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id);

	/**
	 * @return {section, row}, with row -1 for the section's header
	 */
	private int[] locate(int position) {
		int remaining = position;
		for (int section = 0; section < numberOfSections(); section++) {
			if (hasSectionHeaderView(section)) {
				if (remaining == 0) {
					return new int[]{section, -1};
				}
				remaining--;
			}
			if (remaining < numberOfRows(section)) {
				return new int[]{section, remaining};
			}
			remaining -= numberOfRows(section);
		}
		throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < numberOfSections(); section++) {
			count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		final int[] place = locate(position);
		return place[1] < 0 ? null : getRowItem(place[0], place[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return locate(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Headers cannot be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int[] place = locate(position);
		return place[1] < 0 ? getSectionHeaderView(place[0], convertView, parent) : getRowView(place[0], place[1], convertView, parent);
	}

	/**
	 * The position counts the list's own header views, which come before the sections.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final int sectionPosition = position - ((parent instanceof ListView) ? ((ListView) parent).getHeaderViewsCount() : 0);
		if (sectionPosition >= 0 && sectionPosition < getCount()) {
			final int[] place = locate(sectionPosition);
			if (place[1] >= 0) {
				onRowItemClick(parent, view, place[0], place[1], id);
			}
		}
	}
}
