package com.eldelin.fuugo.player.model;

import android.net.Uri;

/**
 * Receives the stream URI a {@link MediaResolver} resolved for a video, or its error.
 */
public interface ResolveCallback {
	boolean isPlayable();
	void onUriResolved2(Video video, Uri uri, PlaybackCallback callback);
	void onError2(Video video, int code, String message, String details);
}
