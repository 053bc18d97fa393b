package com.eldelin.fuugo.player.model;

/**
 * A video whose stream needs a key: getUrl() gives the subscription id table the key is built for.
 */
public interface VideoItem extends Video {
	String getUrl();
}
