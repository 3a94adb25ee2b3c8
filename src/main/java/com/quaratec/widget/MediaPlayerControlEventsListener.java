/*
 * Callbacks for player control gestures: four swipe directions, horizontal and vertical scrolls
 * with distances, and a tap.
 */
package com.quaratec.widget;

import android.view.MotionEvent;

public interface MediaPlayerControlEventsListener {

    void onSwipeTop();

    void onSwipeRight();

    void onSwipeLeft();

    void onSwipeBottom();

    void onHorizontalScroll(MotionEvent e, float distanceX);

    void onVerticalScroll(MotionEvent e, float distanceY);

    void onTap();

}
