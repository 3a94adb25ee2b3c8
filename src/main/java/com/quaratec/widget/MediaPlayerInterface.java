package com.quaratec.widget;

/**
 * The player that a MediaPlayerControlInterface drives: playback, position and sound.
 */
public interface MediaPlayerInterface {

	int getBufferPercentage();
	int getCurrentPosition();
	int getDuration();
	boolean isMuted();
	boolean isPlaying();
	void mute();
	void unmute();
	void pause();
	void start();
	void seekTo(int position);
}
