package com.eldelin.fuugo.player.api;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.player.model.Video;

/**
 * The player's host: asked before a seek, told when playback starts or is interrupted.
 */
public interface PlaybackListener {

	interface SeekCallback {
		void proceed();
	}

	void onSeekRequested(SeekCallback callback, int position);
	void onPlaybackStarted(Video video);
	void onPlaybackInterruption(int videoId, AuthorizationResult result);
}
