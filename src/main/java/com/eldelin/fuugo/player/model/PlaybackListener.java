package com.eldelin.fuugo.player.model;

/**
 * Told when a {@link PlaybackSession} is ready and when it is released.
 */
public interface PlaybackListener {
	void onPrepared(PlaybackSession session);
	void onReleased(PlaybackSession session);
}
