package com.eldelin.fuugo.player.model;

/**
 * Told by the player when the resolved media starts and completes.
 */
public interface PlaybackCallback {
	void onMediaPlaybackStarted();
	void onMediaPlaybackCompleted();

	default void onStart() {
		onMediaPlaybackStarted();
	}

	default void onReady() {
		onMediaPlaybackStarted();
	}

	default void onEnd() {
		onMediaPlaybackCompleted();
	}

	default void onCompleted() {
		onMediaPlaybackCompleted();
	}
}
