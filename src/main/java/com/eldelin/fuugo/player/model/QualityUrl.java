package com.eldelin.fuugo.player.model;

/**
 * One stream URL of a video with its quality and format ("hls", "hls/akamai", ...).
 */
public class QualityUrl {

	public final Quality quality;
	public final String url;
	public final String format;
	public PlayerParam param = null;

	public QualityUrl(Quality quality, String url, String format) {
		this.quality = quality;
		this.url = url;
		this.format = format;
	}

	public boolean hasParam() {
		return param != null;
	}

	@Override
	public String toString() {
		return "QualityUrl@quality=" + quality + ", format=" + format + ", url=" + url;
	}
}
