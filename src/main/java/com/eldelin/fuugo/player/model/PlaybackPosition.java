package com.eldelin.fuugo.player.model;

/**
 * Title, description and images of a video.
 */
public interface PlaybackPosition {
	String getTitle();
	String getDescription();
	String getGlomexId();
	String getGlomexIdForLiveProduct();
	String getThumbnail();
	String getPosterLarge();
	boolean isLive();
}
