/*
 * Holds the mutable state of one tracked playback session and the string codes used to encode it
 * into event messages. Static fields carry device, OS and locale values shared by every instance;
 * instance fields carry user, content, timing and state values that start as "Unset" until
 * assigned. Nested enums map states, event types, view-hour buckets and JSON parameter keys to the
 * short codes their toString returns. A caller fills requiredFieldMap, marks entries true as
 * values are supplied, and calls checkRequiredFields before sending. setPlaybackState records each
 * transition so both the current and previous state can be reported.
 */
package com.caltelix.player.message;

import android.content.Context;
import android.os.Build;

import com.caltelix.player.state.Defaults;
import com.caltelix.player.state.LogTag;
import com.caltelix.player.state.Platform;
import com.caltelix.player.state.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class EventData {
	
	/**
	 * Shared by all instances; the device values are read from android.os.Build when the class is
	 * loaded, and nothing here reassigns them afterwards.
	 */
	private static String sdkVersion = "0.9.7";
	private static String platformId = "android";
	private static String osName = "Android";
	private static String osVersion = Build.VERSION.RELEASE;
	private static String deviceManufacturer = Build.MANUFACTURER;
	private static String deviceModel = Build.MODEL;
	/**
	 * Class-wide, so each new EventData overwrites them from the current default Locale; they stay
	 * "Unset" only until the first instance is built.
	 */
	private static String localeLanguage = "Unset";
	private static String localeCountry = "Unset";
	
	private LogTag logger = LogTag.create("TRKR." + this.getClass().getSimpleName() + ":");
	/**
	 * Instance string fields start as the literal "Unset" rather than null, so they hold a
	 * reportable value before the caller assigns one.
	 */
	public String userType = "Unset";
	public String userId = "Unset";
	String streamingServerName = "Unset";
	public String abTestMark = "Unset";
	public String playerPlatformVersion = "Unset";
	public String platformName = "Unset";
	public String applicationName = "Unset";
	public String applicationVersion = "Unset";
	public String customerKey = "Unset";
	public String gender = "Unset";
	public String yearOfBirth = "Unset";
	public String serviceType = "Unset";
	public String movieId = "Unset";
	public String movieName = "Unset";
	public String movieCategory = "Unset";
	public String movieContentsProvider = "Unset";
	public String movieSubcategory = "Unset";
	public String movieRate = "Unset";
	/**
	 * Starts as "f", the same code as FlagValue.FALSE.
	 */
	public String liveFlag = "f";
	public String seriesName = "Unset";
	public String seasonId = "Unset";
	public String seasonName = "Unset";
	public String bitrate = "0";
	public String resolution = "Unset";
	public String episodeId = "Unset";
	public String episodeName = "Unset";
	public String audioLanguage = "Unset";
	public String subtitleLanguage = "Unset";
	public String thumbnailImage = "Unset";
	public String liveChannelId = "Unset";
	public String liveChannelName = "Unset";
	public String liveChannelCode = "Unset";
	public String browserName = "Unset"; 
	public String browserVersion = "Unset";
	public String deviceVendor = "Unset";
	public String ticketId = "Unset";
	public String serviceUniqueId = "Unset";
	public String eventGroup = "Unset";
	public String userDefinedEvent = "Unset";
	public String previousLiveChannel = "Unset";
	public String previousMovieId = "Unset";
	public String previousMovieName = "Unset";
	public String previousLiveService = "Unset";
	private String eventGroupName = "Unset";
	public long hostTime;
	/**
	 * Set by PlaybackTracker to the systemTime of each event it posts.
	 */
	public long eventTime;	
	/**
	 * Keys are camelCase field names, translated through paramNames when reported. The
	 * LinkedHashMap keeps insertion order, so missing names are listed in the order
	 * PlaybackTracker.initRequiredFields added them. A value of false or null counts as missing.
	 */
	public Map<String, Boolean> requiredFieldMap = new LinkedHashMap<String, Boolean>(); 
	/**
	 * Time of the last session refresh; 0 means no session yet, which makes
	 * PlaybackTracker.refreshSession generate a new session value.
	 */
	long sessionStartTime = 0;
	public Context context = null;
	Defaults defaults;
	private String playFlag = "f";
	private String ckeyValue = "Unset";
	private String ckeyState = "Unset";
	private String sessionKey = "Unset";
	private long bufferStartTime = 0;
	private  String contentsId = "Unset";
	private long seekStartTime = 0;
	private String timestampText = "Unset";
	private String ticket = "Unset";
	private String uniqueId = "Unset";
	private String eventGroupLabel = "Unset";
	private boolean sentFirst = false;
	private boolean isLive = false;
	public EventType eventType;
	public long duration;
	public String symbolicPosition;
	public long positionMs;
	public long viewedTime;
	public long bufferingTime, longBufferingTime, seekBufferingTime, initialBufferingTime;
	public long bufferCount;
	/**
	 * Changed only through setPlaybackState. previousState is null before its first call.
	 */
	PlaybackState currentState = PlaybackState.NONE;
	PlaybackState previousState;
	public long lastUpdateTime;
	/**
	 * Chosen by PlaybackTracker.postEffectiveView from the watched duration before the
	 * effective-view event is built.
	 */
	ViewHourBucket viewHourBucket;
	/**
	 * Latches true after the first passing check, so later checks return true without reading
	 * requiredFieldMap again, even if entries are reset to false.
	 */
	private boolean requiredCheckDone = false;

	/**
	 * Boolean flags are sent as the one-letter codes "t" and "f" returned by toString.
	 */
	public enum FlagValue {
		TRUE("t"),
		FALSE("f");
		private String code;
		private FlagValue(String code) {
			this.code = code;
		}
		@Override
		public final String toString() {
			return this.code;
		}	
	}
	/**
	 * Effective-view thresholds of 5, 10, 30 and 60 seconds; toString gives the code that is sent.
	 */
	protected enum ViewHourBucket {
		VIEWHOUR_5S("vh5s"),
		VIEWHOUR_10S("vh10s"),
		VIEWHOUR_30S("vh30s"),
		VIEWHOUR_60S("vh60s");
		private String code;
		private ViewHourBucket(String code) {
			this.code = code;
		}
		@Override
		public final String toString() {
			return this.code;
		}
	}
	/**
	 * Player states reported as the current and previous media player event; toString gives the
	 * wire code, e.g. PAUSE sends "pause".
	 */
	public enum PlaybackState {
		NONE("none"),
		FIRST_PLAY("firstPlay"),
		PLAY("play"),
		PAUSE("pause"),
		STOP("stop"),
		SEEK("seek"),
		BUFFERING_START("bufStart"),
		BUFFERING_END("bufEnd"),
		INITIAL_BUFFERING_START("iBufStart"),
		INITIAL_BUFFERING_END("iBufEnd"),
		SEEK_BUFFERING_START("skBufStart"),
		SEEK_BUFFERING_END("skBufEnd"),
		LONG_BUFERING_START("lBufStart"),
		BITRATE_CHANGE("brchg"),
		COMPLETION("compl");
		private String code;
		private PlaybackState(String code) {
			this.code = code;
		}
		@Override
		public final String toString() {
			return this.code;
		}
	}
	/**
	 * Message types; toString yields the short code, e.g. EFFECTIVE_VIEW gives "efview".
	 */
	public enum EventType{
		PLAYER_LOAD_FAILURE("plyldfail"), 
		PLAYER_READY("plyRdy"), 
		MEDIA_PLAYER_EVENT("mplyevent"),
		BUFFERING("Buf"),
		VIEWHOURS("vh"),
		ERROR_MESSAGE("errmsg"),
		INITIAL_BUFFERING("iBuf"),
		SEEK_BUFFERING("skBuf"),
		UPDATE_THUMBNAIL_IMAGE("upImg"),
		LONG_BUFFERING("lBuf"),
		CHANNEL_CHANGE("chchg"),
		USER_COUNTABLE_EVENT("usrcntevt"),
		USER_SUM_EVENT("usrsumevt"),
		USER_REVENUE_EVENT("usrrvnevt"),
		PAGE_REFERRAL("pgref"),
		SHARED_CONTENTS("shr"),
		EFFECTIVE_VIEW("efview");
	
		private String code;
		private EventType(String code) {
			this.code = code;
		}
		@Override
		public final String toString() {
			return this.code;
		}
	}
	/**
	 * JSON parameter names; PlaybackTracker puts body values under their toString codes, such as
	 * SYMBOLIC_POSITION as "spos".
	 */
	public enum ParamKey{
		TYPE("type"),
		USER_ID("uid"),
		USER_EMAIL("uema"),
		SESSION_ID("sid"),
		MOVIE_ID("mvid"),
		MOVIE_NAME("mvn"),
		MOVIE_CATEGORY("mvctg"),
		MOVIE_CONTENTS_PROVIDER("mvcp"),
		BROWSER_NAME("brn"),
		BROWSER_VERSION("brv"),
		OS_NAME("osn"),
		OS_VERSION("osv"),
		DEVICE_VENDER("devv"),
		DEVICE_MODEL("devm"),
		PLATFORM_NAME("pltn"),
		AB_TEST_MARK("abtm"),
		PLAYER_LOADING_TIMER_FAILURE("pldf"), 
		SYMBOLIC_POSITION("spos"),
		TIMESTAMP("ts"),
		PLAYER_LOADING_TIME("tPld"),
		INITIAL_BUFFERING_TIME("tIBuf"),
		BUFFERING_TIME("tBuf"),
		MEDIA_PLAYER_EVENT("mplyevnt"),
		BITRATE("br"),
		VIEWHOURS("tVH"),
		ERROR_MESSAGE("errmsg"),
		
		RESOLUTION("res"),
		CUSTOMER_KEY("ckey"),
		TIMESTAMP2("ts2"),
		SEEK_BUFFERING_TIME("tSkBuf"),
		STREAMING_SERVER_NAME("svr"),
		SERIES_NAME("srn"),
		EPISODE_NAME("eps"),
		THUMBNAIL_IMAGE_URL("img"),
		LONG_BUFFERING_TIME("tLBuf"), 
		DURATION("drt"),
		USER_TYPE("utype"),
		LIVE_SERVICE("live"),
		SERVICE_TYPE("stype"),
		MESSAGE_SPEC_VERSION("v"),
		PLUGIN_PLATFORM_NAME("plgp"),
		LIVE_CHANNEL_NAME("chn"),  	
		LIVE_CHANNEL_ID("chid"),    	
		PREVIOUS_LIVE_CHANNEL_NAME("pchn"),		   
		PREVIOUS_LIVE_CHANNEL_ID("pchid"),		   	
		MOVIE_SUB_CATEGORY("mvsctg"), 
		MOVIE_RATE("mvrt"),	  
		PLAYER_PLATFORM_VERSION("ppv"),   		       
		MEDIA_PLAYER_VERSION("mpv"),
		TICKET_ID("tid"), 
		STREAMLYZER_UNIQUE_ID("szrid"),
		EVENT_GROUP("evtgrp"),
		PREFIX_OF_USER_DEFINED_COUNTABLE_EVENT_NAME("usr"),
		USER_DEFINED_COUNT_EVENT_NAME("usrcntevtn"),
		USER_DEFINED_SUM_EVENT_NAME("usrsumevtn"),
		USER_DEFINED_SUM_EVENT_VALUE("usrsumevtv"),
		USER_DEFINED_REVENUE_EVENT_NAME("usrrvnevtn"),
		USER_DEFINED_REVENUE_EVENT_VALUE("usrrvnevtv"),
		YEAR_OF_BIRTH("yob"),
		GENDER("gen"),
		LANGUAGE("lang"),
		STREAMLYZER_SESSION_ID("ssid"),
		REFERRAL_HOSTNAME("rhost"),
		REFERRAL_PAGE_PATH("rpath"),
		CURRENT_PAGE_PATH("cpath"),
		DESTINATION("dst"),
		LANGUAGE_REGION("lrg"),
		PREVIOUS_MEDIA_PLAYER_EVENT("pmplyevnt"), 
		PREVIOUS_MOVIE_ID("pmvid"), 
		PREVIOUS_MOVIE_NAME("pmvn"), 
		PREVIOUS_LIVE_SERVICE("plive"), 				
		EFFECTIVE_VIEW_EVENT("efview"),
		GOOGLE_ADID("ggid"),
		CARRIER_NAME("crrn"),
		SERIES_ID("srid"),
		SEASON_ID("ssnid"),
		SEASON_NAME("ssn"),
		EPISODE_ID("epsid"),
		AUDIO_LANGUAGE("adl"),
		SUBTITLE_LANGUAGE("subtl");			
		private String code;
		private ParamKey(String code) {
			this.code = code;
		}
		@Override
		public final String toString() {
			return this.code;
		}
	}
	/* Initialize Parameter names */
	public static Map<String, String> paramNames = new HashMap<String, String>();
	static{
		// Maps requiredFieldMap keys to the upper-case names listed when checkRequiredFields finds
		// missing values; a key absent from this map would appear as null in that list.
		paramNames.put("customerKey","CUSTOMER_KEY");
		paramNames.put("userType","USER_TYPE");
		paramNames.put("userId","USER_ID");
		paramNames.put("userEmail","USER_EMAIL");
		paramNames.put("gender","GENDER");
		paramNames.put("yearOfBirth","YEAR_OF_BIRTH");
		paramNames.put("serviceType","SERVICE_TYPE");		
		paramNames.put("sessionId","SESSION_ID");
		paramNames.put("streamingServerName","STREAMING_SERVER_NAME");
		paramNames.put("abTestMark","ABTEST_MARK");
		paramNames.put("live","LIVE");
		paramNames.put("movieId","MOVIE_ID");
		paramNames.put("movieName","MOVIE_NAME");
		paramNames.put("movieCategory","MOVIE_CATEGORY");
		paramNames.put("bitRate","BIT_RATE");
		paramNames.put("resolution","RESOLUTION");
		paramNames.put("liveChannelID","LIVE_CHANNEL_ID");
		paramNames.put("liveChannelName","LIVE_CHANNEL_NAME");
		paramNames.put("movieSubcategory","MOVIE_SUBCATEGORY"); 
		paramNames.put("movieContentsProvider","MOVIE_CONTENTS_PROVIDER");
		paramNames.put("movieRate","MOVIE_RATE");	  
		paramNames.put("seriesId","SERIES_ID");
		paramNames.put("seriesName","SERIES_NAME");
		paramNames.put("seasonId","SEASON_ID");
		paramNames.put("seasonName","SEASON_NAME");
		paramNames.put("episodeId","EPISODE_ID");
		paramNames.put("episodeName","EPISODE_NAME");
		paramNames.put("audioLanguage","AUDIO_LANGUAGE");
		paramNames.put("subtitleLanguage","SUBTITLE_LANGUAGE");
		paramNames.put("thumbnailImage","THUMBNAIL_IMAGE");
		paramNames.put("playerPlatformVersion","PLAYER_PLATFORM_VERSION");  
		paramNames.put("mediaPlayerVersion","MEDIA_PLAYER_VERSION");
		paramNames.put("platformName","PLATFORM_NAME");
		paramNames.put("applicationName","APPLICATION_NAME");
		paramNames.put("applicationVersion","APPLICATION_VERSION");
	}
	/**
	 * Each construction refreshes the shared locale fields from Locale.getDefault and gives the
	 * instance its own Defaults.
	 */
	public EventData() {
		Locale cur = Locale.getDefault();
		if(cur != null){
			localeLanguage = StringUtils.defaultIfBlank(cur.getLanguage());
			localeCountry = StringUtils.defaultIfBlank(cur.getCountry());
		}
		this.defaults = new Defaults(); 
	}
	/**
	 * Check that every required field is marked as set; a passing result is kept
	 * @return true if all required fields are set
	 */
	public final boolean checkRequiredFields(){
		// A passing result is kept in requiredCheckDone, so every call after the first success
		// returns here.
		if(this.requiredCheckDone) {
			return requiredCheckDone;
		}
		StringBuffer buff =new StringBuffer();
		boolean ok = true;

		// Each missing key adds a comma plus its display name; for example, unset userId and
		// abTestMark build ",USER_ID,ABTEST_MARK", and substring(1) below strips the leading
		// comma. An empty map passes.
		for(String key : this.requiredFieldMap.keySet()){
			Boolean val = this.requiredFieldMap.get(key);
			if(val == null || !val.booleanValue()){
				ok = false;
				buff.append(",").append(paramNames.get(key));
			}
		}
		if(!ok) {
			new StringBuilder("REQUIRED VALUES are missing : ").append(buff.substring(1));
		}
		// Only a pass is latched; after a failure the check runs again on the next call.
		this.requiredCheckDone = ok;
		return requiredCheckDone;
	}
	public static String getOsName() {
		return osName;
	}
	public static String getOsVersion() {
		return osVersion;
	}
	public static String getDeviceManufacturer() {
		return deviceManufacturer;
	}
	public static String getDeviceModel() {
		return deviceModel;
	}
	/**
	 * Moves the old current state into previousState before storing the new one, so after the
	 * first call previousState is NONE rather than null; returns this for chaining.
	 */
	public final EventData setPlaybackState(PlaybackState state){
		previousState = currentState;
		currentState = state;
		return this;
	}
	/**
	 * Clamps to zero, so a negative or unset duration is sent as "0", while 90000 gives "90000".
	 */
	public final String getDuration(){
		return String.valueOf(duration > 0 ? duration: 0);
	}
	public static String getSdkVersion() {
		return sdkVersion;
	}
	public static String getPlatformId() {
		return platformId;
	}
	public static String getLocaleLanguage() {
		return localeLanguage;
	}
	public static String getLocaleCountry() {
		return localeCountry;
	}
	static String getCurrentTimestamp() {
		return Platform.getNetworkOperator();
	}
}
