package com.eldelin.fuugo.player.model;

/**
 * Stream quality a {@link QualityUrl} is meant for; AUTO lets the stream adapt.
 */
public enum Quality {
	AUTO,
	HIGH,
	LOW
}
