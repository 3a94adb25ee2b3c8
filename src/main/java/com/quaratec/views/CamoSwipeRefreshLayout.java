package com.quaratec.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CamoSwipeRefreshLayout extends SwipeRefreshLayout {

    public CamoSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CamoSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the first child is inspected. A list container or a bare ListView decides whether a
     * pull may start refresh; any other child falls back to the parent's test.
     */
    @Override
    public boolean canChildScrollUp() {

        // Inspect the first child, if any
        if (this.getChildCount() > 0) {
            View firstChild = this.getChildAt(0);

            // Check if view is instance of ListViewContainer
            if (firstChild instanceof ICamoListViewContainer)
            {
                ICamoListViewContainer listViewContainer = (ICamoListViewContainer)firstChild;
                ListView listView = listViewContainer.getListView();
                return canListViewScroll(listView);
            }

            // Check if view is instance of ListView
            else if (firstChild instanceof ListView) {
                ListView listView = (ListView) firstChild;
                return canListViewScroll(listView);
            }
        }

        // Fallback to parent implementation
        return super.canChildScrollUp();
    }

    /*
     * Returns true if ListView has an item at position 0 AND that item's top is not at position 0 (i.e. not at the top)
     */
    private boolean canListViewScroll(ListView listView) {
        // A null or empty list counts as unable to scroll, so refresh is allowed.
        if (listView != null && listView.getChildCount() != 0) {
            int firstChildTop = listView.getChildAt(0).getTop();
            // The list can scroll up unless the first adapter position is shown with its top at 0.
            return listView.getFirstVisiblePosition() > 0 || firstChildTop != 0;
        }

        return false;
    }

}
