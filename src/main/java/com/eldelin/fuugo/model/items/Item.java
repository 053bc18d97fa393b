/*
 * Defines the serializable, getter-only view of a content item that the model and video layers
 * consume. Each item has an id, metadata looked up by MetadataKey, image URLs by ImageType, a
 * playback URL with its DRM SourceType, parental rating data, and flags for playing, expanding,
 * locking and protection. The nested enums are the fixed sets of keys and kinds used in those
 * lookups. VideoFactory builds its Video objects only through these getters.
 */
package com.eldelin.fuugo.model.items;

import com.eldelin.fuugo.video.SourceType;

import java.io.Serializable;
import java.util.Vector;

public interface Item extends Serializable {

	int getId();
	String getImageUrl(ImageType type);
	String getMetadata(MetadataKey key);
	@Deprecated String getLegacyUrl();
	String getUrl();
	SourceType getDrmType();
	ParentalRatingSystem getParentalRatingSystem();
	ParentalRating getParentalRating();
	ItemType getItemType();
	Vector<Item> getRelatedItems(ItemType type);
	boolean isPlayable();
	boolean isExpandable();
	boolean isLocked();
	boolean isProtected();
	boolean hasImage(ImageType type);
	/**
	 * VideoFactory calls this with AKAMAI_VOC_ID to decide whether to read that key or fall back
	 * to YOUTUBE_ID.
	 */
	boolean isInContainer(MetadataKey key);
	/**
	 * VideoFactory calls this with NDVR_BUFFER_SIZE and a fallback of 0, and treats a positive
	 * result as the length of a DVR window.
	 */
	int findPosition(MetadataKey key, int fallback);

	/** True while the item's content still has to be loaded */
	default boolean needsLoading() {
		// By default only playable items need loading; implementations can override this.
		return isPlayable();
	}

	/**
	 * Image variants requested through getImageUrl and hasImage; VideoInfo reads THUMBNAIL,
	 * POSTER_LARGE and ICON.
	 */
	enum ImageType {
        INVALID,
        THUMBNAIL,
        PREVIEW,
        PREVIEW_WIDE,
        PREVIEW_LARGE,
        POSTER,
        POSTER_LARGE,
        ICON,
        CATEGORY,
        BACKGROUND,
        PANORAMA
    }

	/**
	 * Keys for getMetadata, isInContainer and findPosition; VideoFactory compares the URL_* values
	 * with getUrl to label the stream format.
	 */
	enum MetadataKey {
        TEXTUAL_ID,
        UNIQUE_ID,
        PLAYLIST_ID,
        TITLE,
        DESCRIPTION,
        GLOMEX_ID,
        GLOMEX_ID_FOR_LIVE_PRODUCT_VOD,
        FIRST_RELEASED,
        LINK,
        CONTENT_PROVIDER,
        STREAM_TYPE,
        EXTERNAL_ID,
        YOUTUBE_ID,
        AKAMAI_VOC_ID,
        @Deprecated URL,
        URL_HLS,
        URL_PHLS_OCTOSHAPE,
        URL_HLS_OCTOSHAPE,
        URL_HLS_AKAMAI,
        URL_PLAY_READY,
        PLATFORM,
        PLATFORM_ANDROID,
        ADVERTISEMENT_TYPE,
        ADVERTISEMENT_ID,
        @Deprecated OCTOSHAPE_PAYWALL_URL,
        SUBSCRIPTION_ID_TABLE,
        ADOBE_PASS_RESOURCE_ID,
        KEYWORDS,
        SEASON_NUMBER,
        EPISODE_NUMBER,
        LOGICAL_NUMBER,
        AGE_LIMIT_REASONS,
        EPG_DAYS,
        EPG_PAST_DAYS,
        EPG_FUTURE_DAYS,
        DURATION,
        NDVR_BUFFER_SIZE,
        VIDEO_AD_ID,
        PROGRESS,
        PRICE,
        LOCATION,
        HAS_EXTRA_ACTIONS,
        IS_DOWNLOADED,
        IS_HIDDEN,
        IS_LIKED,
        IS_DISLIKED,
        IS_PINNED,
        IS_DOWNLOADING,
	}

	/**
	 * Kinds returned by getItemType and passed to getRelatedItems; VideoFactory gives LIVESTREAM
	 * and PRODUCT special handling.
	 */
	enum ItemType {
        INVALID,
        PLAYLIST,
        CLIP,
        LIVESTREAM,
        PROGRAM,
        MOVIE,
        SEARCH,
        SHOW,
        APPLICATION,
        ADVERTISEMENT,
        RELATED_RSS,
        RELATED_WEB,
        RELATED_STATS,
        FEED,
        PRODUCT,
        MIXED,
        INFO,
    }
}
