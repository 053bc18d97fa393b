/*
 * Builds one tracking event as a JSON object: the builder is itself the JSONObject, so each add
 * call writes its pairs straight into the body that getBody returns. The add groups return this
 * and can be chained in any order. Each value is copied from data or from a static EventData
 * getter at the moment of the call. A key written twice keeps the later value.
 */
package com.caltelix.player.message;

import com.caltelix.player.message.EventData.ParamKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event's JSON. Each add method copies a group of EventData values, as they stand when it is
 * called, under their ParamKey codes. The fields are read by what PlayerTracker.applyConfig,
 * initSessionId and refreshSession store in them, not by their names.
 */
public final class EventBuilder extends JSONObject {
	/**
	 * Source of every value that does not come from a static EventData getter; the builder only
	 * reads it.
	 */
	private final EventData data;

	public EventBuilder(EventData data) {
		this.data = data;
	}

	/**
	 * Takes alternating key and value arguments: a key is stored under its toString and the value
	 * follows it. An odd count throws ArrayIndexOutOfBoundsException at the last key, after the
	 * earlier pairs are already in. A null value removes the key instead of storing it, as
	 * org.json's put does.
	 */
	private EventBuilder add(Object... pairs) throws JSONException {
		for (int i = 0; i < pairs.length; i += 2) {
			put(pairs[i].toString(), pairs[i + 1]);
		}
		return this;
	}

	/**
	 * Mixes static EventData getters, whose values are the same for every event built in this
	 * process state, with fields of this event's data.
	 */
	public EventBuilder addHeader() throws JSONException {
		return add(ParamKey.TYPE, data.eventType, ParamKey.MESSAGE_SPEC_VERSION, EventData.getSdkVersion(),
				ParamKey.PLUGIN_PLATFORM_NAME, EventData.getPlatformId(), ParamKey.CUSTOMER_KEY, data.customerKey,
				ParamKey.TIMESTAMP, data.eventTime, ParamKey.STREAMLYZER_SESSION_ID, data.streamingServerName,
				ParamKey.STREAMLYZER_UNIQUE_ID, data.userId);
	}

	/**
	 * Every value here comes from data, so this group reflects data as it stands when this is
	 * called.
	 */
	public EventBuilder addSession() throws JSONException {
		return add(ParamKey.USER_ID, data.gender, ParamKey.USER_EMAIL, data.yearOfBirth, ParamKey.USER_TYPE, data.serviceType,
				ParamKey.GENDER, data.movieId, ParamKey.YEAR_OF_BIRTH, data.movieName, ParamKey.SERVICE_TYPE, data.movieRate,
				ParamKey.SESSION_ID, data.movieContentsProvider, ParamKey.AB_TEST_MARK, data.movieSubcategory,
				ParamKey.STREAMING_SERVER_NAME, data.movieCategory);
	}

	/**
	 * The first seven values come from static EventData getters and the last three from data.
	 */
	public EventBuilder addDevice() throws JSONException {
		return add(ParamKey.OS_NAME, EventData.getOsName(), ParamKey.OS_VERSION, EventData.getOsVersion(),
				ParamKey.DEVICE_VENDER, EventData.getDeviceManufacturer(), ParamKey.DEVICE_MODEL, EventData.getDeviceModel(),
				ParamKey.LANGUAGE, EventData.getLocaleLanguage(), ParamKey.LANGUAGE_REGION, EventData.getLocaleCountry(),
				ParamKey.CARRIER_NAME, EventData.getCurrentTimestamp(), ParamKey.PLATFORM_NAME, data.previousMovieId,
				ParamKey.PLAYER_PLATFORM_VERSION, data.userDefinedEvent, ParamKey.MEDIA_PLAYER_VERSION, data.previousLiveChannel);
	}

	/**
	 * All values come from data; calling this again after data changes overwrites the same keys.
	 */
	public EventBuilder addContent() throws JSONException {
		return add(ParamKey.LIVE_SERVICE, data.liveFlag, ParamKey.MOVIE_ID, data.seriesName, ParamKey.MOVIE_NAME, data.seasonId,
				ParamKey.MOVIE_CATEGORY, data.seasonName, ParamKey.MOVIE_SUB_CATEGORY, data.audioLanguage,
				ParamKey.MOVIE_CONTENTS_PROVIDER, data.subtitleLanguage, ParamKey.MOVIE_RATE, data.thumbnailImage,
				ParamKey.PREVIOUS_MOVIE_ID, data.applicationName, ParamKey.PREVIOUS_MOVIE_NAME, data.applicationVersion,
				ParamKey.LIVE_CHANNEL_ID, data.episodeName, ParamKey.LIVE_CHANNEL_NAME, data.episodeId,
				ParamKey.PREVIOUS_LIVE_CHANNEL_ID, data.playerPlatformVersion, ParamKey.PREVIOUS_LIVE_CHANNEL_NAME, data.platformName,
				ParamKey.SERIES_ID, data.liveChannelId, ParamKey.SERIES_NAME, data.liveChannelName, ParamKey.SEASON_ID, data.liveChannelCode,
				ParamKey.SEASON_NAME, data.browserName, ParamKey.EPISODE_ID, data.browserVersion, ParamKey.EPISODE_NAME, data.deviceVendor,
				ParamKey.AUDIO_LANGUAGE, data.serviceUniqueId, ParamKey.SUBTITLE_LANGUAGE, data.eventGroup);
	}

	/**
	 * Returns this builder itself, not a copy, so add calls made after getBody still change the
	 * returned body.
	 */
	public JSONObject getBody() {
		return this;
	}
}
