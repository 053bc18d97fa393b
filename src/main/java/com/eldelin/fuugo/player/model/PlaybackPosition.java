/*
 * Read-only details of a video. Each default method forwards to one of the seven abstract getters,
 * so implementers supply only those seven.
 */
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

	default String getName() {
		return getTitle();
	}

	default String getSubtitle() {
		return getDescription();
	}

	default String getPosterUrl() {
		return getPosterLarge();
	}

	default String getThumbnailUrl() {
		return getThumbnail();
	}

	/**
	 * The generic image is the thumbnail, not the large poster.
	 */
	default String getImageUrl() {
		return getThumbnail();
	}
}
