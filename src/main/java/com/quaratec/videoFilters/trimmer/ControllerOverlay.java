/*
 * Declares the contract for a playback control overlay: the player pushes state into it through
 * the show and set calls, and the overlay reports user actions back through the Listener it is
 * given.
 */
package com.quaratec.videoFilters.trimmer;

import android.view.View;

public interface ControllerOverlay {
    void setListener(Listener listener);

    void setCanReplay(boolean canReplay);

    void show();

    /**
     * Current, total and trim times arrive in one call, so an implementation sees them as one
     * consistent set.
     */
    void setTimes(int currentTime, int totalTime,
                         int trimStartTime, int trimEndTime);
    View getView();

    void showLoading();

    void showErrorMessage(String message);

    void showPaused();

    void showEnded();

    void showPlaying();

    /**
     * The listener which will be called by the ControllerOverlay when some
     * user actions are happened.
     */
    public interface Listener {
        void onPlayPause();

        void onSeekStart();

        void onSeekMove(int time);

        void onSeekEnd(int time, int start, int end);

        void onShown();

        void onHidden();

        void onReplay();
    }
}
