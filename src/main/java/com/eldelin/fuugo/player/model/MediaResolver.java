package com.eldelin.fuugo.player.model;

import java.util.Vector;

/**
 * Resolves the stream URI of videos and reports it to its callbacks.
 */
public interface MediaResolver {
	void addCallback(ResolveCallback callback);
	void removeCallback(ResolveCallback callback);
	void loadVideos(Vector<Video> videos);
	void play(Video video);
	String getTitle();
	String getTimeLabel(int what, int extra);
}
