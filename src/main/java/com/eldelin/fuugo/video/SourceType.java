package com.eldelin.fuugo.video;

/**
 * Which player an item's stream is played with.
 */
public enum SourceType {
	MEDIA_PLAYER,
	OCTOSHAPE_MEDIA_PLAYER,
	YOUTUBE,
	NOT_PLAYABLE
}
