package com.eldelin.fuugo.player.model;

import android.net.Uri;

/**
 * Receives the stream URI a {@link MediaResolver} resolved for a video, or its error.
 */
public interface ResolveCallback {
	boolean isPlayable();
	void onUriResolved(Video video, Uri uri, PlaybackCallback callback);
	void onResolveError(Video video, int code, String message, String details);
}
