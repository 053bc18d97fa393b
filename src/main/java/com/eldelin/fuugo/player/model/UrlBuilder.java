package com.eldelin.fuugo.player.model;

/**
 * Builds the stream URL, or the message shown instead, for a protected video.
 */
public interface UrlBuilder {
	String buildUrl(VideoItem item);
	String createMessage(VideoItem item);
}
