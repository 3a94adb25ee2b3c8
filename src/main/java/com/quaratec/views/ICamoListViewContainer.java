/*
 * Lets a wrapping view hand out its inner ListView to callers.
 */
package com.quaratec.views;

import android.widget.ListView;

public interface ICamoListViewContainer
{
    ListView getListView();
}
