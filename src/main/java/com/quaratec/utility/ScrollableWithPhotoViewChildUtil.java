/*
 * Finds which direct child of a view group lies under a touch event, by mapping the touch's screen
 * position into the group's content coordinates and testing each child's hit rectangle.
 */
package com.quaratec.utility;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ScrollableWithPhotoViewChildUtil {

    public View getViewAtTouchedPosition(ViewGroup viewGroup, MotionEvent ev) {
        Rect viewRect = new Rect();
        int childCount = viewGroup.getChildCount();

        // get view coordinates on screen
        int[] listViewCoords = new int[2];
        viewGroup.getLocationOnScreen(listViewCoords);

        // get touch coordinates in the view group's content coordinates
        int x = (int) ev.getRawX() - listViewCoords[0] + viewGroup.getScrollX();
        // Example: raw y 500, group top at 100 on screen and scrollY 300 give y 700, matching hit
        // rects laid out in scrolled content space.
        int y = (int) ev.getRawY() - listViewCoords[1] + viewGroup.getScrollY();

        // The first child in index order that contains the point wins; null means the touch hit no
        // child.
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            child.getHitRect(viewRect);
            if (viewRect.contains(x, y)) {
                return child;
            }
        }

        return null;
    }
}
