package com.eldelin.fuugo.player.model;

import android.util.Pair;

import java.util.Set;

/**
 * A video front end: identified by getUrl(), it brings a resolver and the media it serves.
 */
public interface PlaybackSession {
	Pair<String, String> getHeaders();
	String getLegacyUrl();
	String getUrl();
	Set<Video> getMedia();
	MediaResolver getResolver();
	void setSeekType(PlaybackListener listener);
}
