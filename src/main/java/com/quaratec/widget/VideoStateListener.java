package com.quaratec.widget;

/**
 * Receives playback transitions: buffering, playing, error stop, first rendered frame.
 */
public interface VideoStateListener {
    void onBuffer();
    void onPlay();
    /**
     * @param errorCode the error code of the stop.
     * @return true if the provided {@code errorCode} is recognized and action taken.
     */
    boolean onStopWithExternalError(int errorCode);
    void onFirstVideoFrameRendered();
}
