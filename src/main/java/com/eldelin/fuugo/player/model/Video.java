package com.eldelin.fuugo.player.model;

import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * A playable video made from a content item, with its stream URLs.
 */
public interface Video {
	/** Item id of this video */
	int getId();
	String getAkamaiOrYoutubeId();
	String getUniqueId();
	Vector<QualityUrl> getQualities();
	QualityUrl getQualityUrl();
	PlaybackPosition getPlaybackPosition();
	void setPlaybackUrl(String url);
	DrmInfo getDrmInfo();
	Cdn getCdn();
	void setAdvertising(String advertising);
	/** The content item the video was made from */
	Item getItem();

	default Item getVideoItem() {
		return getItem();
	}

	default int getItemId() {
		return getId();
	}

	default QualityUrl getBestSource() {
		return getQualityUrl();
	}

	default QualityUrl getSource() {
		return getQualityUrl();
	}

	default QualityUrl getStream() {
		return getQualityUrl();
	}

	default String getYouTubeId() {
		return getAkamaiOrYoutubeId();
	}

	default String getYoutubeId() {
		return getAkamaiOrYoutubeId();
	}

	default PlaybackPosition getInfo() {
		return getPlaybackPosition();
	}

	default PlaybackPosition getDetails() {
		return getPlaybackPosition();
	}

	default PlaybackPosition getMetadata() {
		return getPlaybackPosition();
	}

	/** The video's number in its playlist: its item's logical number, -1 without one */
	default int getPlaylistId() {
		return getItem().findPosition(Item.MetadataKey.LOGICAL_NUMBER, -1);
	}

	/** DRM license and certificate URLs; empty when the stream is not protected by DRM */
	final class DrmInfo {
		private final String licenseUrl;
		private final String certificateUrl;

		public DrmInfo(String licenseUrl, String certificateUrl) {
			this.licenseUrl = licenseUrl;
			this.certificateUrl = certificateUrl;
		}

		public String getLicenseUrl() {
			return licenseUrl;
		}

		public String getCertificateUrl() {
			return certificateUrl;
		}
	}

	/** The delivery network a stream comes from, by its host */
	final class Cdn {
		public final String host;

		public Cdn(String host) {
			this.host = host;
		}
	}
}
