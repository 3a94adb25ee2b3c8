package com.quaratec.widget;

/**
 * Notified with the new state each time the playback controls show or hide.
 */
public interface PlayerControllerVisibilityListener {
    /**
     * Called when the visibility of the playback controller changes.
     *
     * @param visible {@code True} if the controller is visible.
     */
    void onControlsVisibilityChange(boolean visible);
}
