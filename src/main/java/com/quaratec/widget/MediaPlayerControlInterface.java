package com.quaratec.widget;

/**
 * Essential interface required to setup all event
 * listeners that are implemented for video playing
 * states. Such as tap on play, next, previous and
 * exit actions.
 */
public interface MediaPlayerControlInterface {

	void hide();
	void hide(boolean animation);
	void show();
	void show(int timeout);
    void setEnabled(boolean enable);
	/**
	 * Links these controls to the player whose playback they drive.
	 */
	void setMediaPlayerInterface(MediaPlayerInterface mpi);
	void setVisibilityListener(PlayerControllerVisibilityListener ctrlVisibListener);
    void volumeChanged();
	/**
	 * Called to refresh the play state the controls display.
	 */
	void updatePlayStatus();
}
