/*
 * Turns player callbacks into event messages for the collector. Each post method checks the
 * required fields on eventData, refreshes the session, fills eventData, builds a JSON body with
 * EventBuilder and hands it to post, which queues the serialized text on the shared EventSender.
 * Loading the class starts the sender thread. Customer keys are validated by the sender, and post
 * uses the cached result to queue an event without a key, queue it with its key for a check, or
 * drop it.
 */
package com.caltelix.player.message;

import com.caltelix.player.message.EventData.EventType;
import com.caltelix.player.message.EventData.ParamKey;
import com.caltelix.player.message.EventData.PlaybackState;
import com.caltelix.player.state.Config;
import com.caltelix.player.state.LogTag;
import com.caltelix.player.state.Platform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackTracker {
	/**
	 * Read by the sender thread for every request through getBaseUrl, so a change applies from the
	 * next request on.
	 */
	private static String baseUrl = "https://mf.analytics.example:8071";
	private LogTag logger = LogTag.create("TRKR." + this.getClass().getSimpleName() + ":");
	private List<String> historyKeys = new ArrayList<String>();
	private int lastEventIndex = -1;
	public EventData eventData = new EventData();
	public long playStartTime = 0;
	public long lastEventTime = 0;
	private int retryCount = 0;
	private String sessionTag = "Unset";
	private String contentTag = "Unset";
	private String flag = EventData.FlagValue.FALSE.toString();
	private PlaybackState currentState = PlaybackState.NONE;
	private PlaybackState previousState = PlaybackState.NONE;
	private boolean started = false;
	private JSONObject payload = null;
	private boolean viewing = false;
	private boolean ended = false;
	// Start the sender thread once
	static {
		// Runs when the class is loaded; setting running before the start means a later check of
		// the flag finds the thread already started.
		EventSender sender = EventSender.getInstance();
		if(!sender.running) {
			sender.running = true;
			(new Thread(sender)).start();
		}
	}
	/**
	 * Set the collector endpoint URL
	 * @param baseUrl endpoint url
	 */
	public static void setBaseUrl(String baseUrl) {
		PlaybackTracker.baseUrl = baseUrl;
	}
	/**
	 * Get the collector endpoint URL
	 */
	public static String getBaseUrl() {
		return PlaybackTracker.baseUrl;
	}
	/**
	 * Set debug mode
	 * @param debug whether debug mode is on
	 */
	public static void setLogEnabled(boolean debug){
		Config.setDebug(debug);
	}
	/**
	 * Post media player event
	 */
	public final void postPlaybackEvent(long systemTime, PlaybackState state, String symbolicPosition){
		// Nothing is sent until every required field is marked set; the event is skipped without
		// notice.
		if(!this.eventData.checkRequiredFields()){
			return;
		}
		new StringBuilder("postMediaPlayerEvent : ").append(state.toString());
		
		// Updating the state first makes previousState hold the last reported state, NONE on the
		// first event, so the previous-event value put below is never null.
		eventData.setPlaybackState(state);
		// Refreshing before the builder is created makes the event carry the current or renewed
		// session value.
		refreshSession(systemTime);

		EventBuilder eb = new EventBuilder(eventData);
		eventData.eventTime = systemTime;
		eventData.symbolicPosition = symbolicPosition;
		eventData.eventType = EventType.MEDIA_PLAYER_EVENT;
		try
		{
			eb.addHeader().addSession().addDevice().addContent().getBody()
			.put(ParamKey.SYMBOLIC_POSITION.toString(),String.valueOf(eventData.symbolicPosition))
			.put(ParamKey.BITRATE.toString(),String.valueOf(eventData.bitrate)) 
			.put(ParamKey.RESOLUTION.toString(),eventData.resolution) 
			.put(ParamKey.PREVIOUS_MEDIA_PLAYER_EVENT.toString(), eventData.previousState.toString()) 
			.put(ParamKey.MEDIA_PLAYER_EVENT.toString(),eventData.currentState.toString()); 
		} catch(JSONException e1) {
			e1.printStackTrace();
			new StringBuilder("Fail to post PlayerLoadingFailure message - ").append(e1.toString());
		}
		// Posted even after a JSON error, with the body as far as it had been filled.
		post(eb);
		// Only playback events advance lastEventTime, which validateTime measures from;
		// effective-view events leave it unchanged.
		this.lastEventTime = systemTime;
	}
	/**
	 * Post effective view event
	 */
	public final void postEffectiveView(long systemTime, String symbolicPosition, int duration){
		if(!this.eventData.checkRequiredFields()){
			return;
		}
		EventData.ViewHourBucket vh =  null;
		// Picks the highest threshold reached, in milliseconds: 45000 gives VIEWHOUR_30S, and
		// 60000 or more gives VIEWHOUR_60S.
		if(duration >= 60 * 1000) {
			vh =  EventData.ViewHourBucket.VIEWHOUR_60S;
		} else if(duration >= 30 * 1000) {
			vh =  EventData.ViewHourBucket.VIEWHOUR_30S;
		} else if(duration >= 10 * 1000) {
			vh =  EventData.ViewHourBucket.VIEWHOUR_10S;
		} else if(duration >= 5 * 1000) {
			vh =  EventData.ViewHourBucket.VIEWHOUR_5S;
		}
		new StringBuilder("postEffectiveView: ").append(vh.toString());
		refreshSession(systemTime);
		EventBuilder eb = new EventBuilder(eventData);		
		eventData.eventTime = systemTime; 
		eventData.symbolicPosition = symbolicPosition;	
		eventData.viewHourBucket = vh; 
		eventData.eventType = EventType.EFFECTIVE_VIEW; 

		try{
			eb.addHeader().addSession().addDevice().addContent().getBody()
			.put(ParamKey.SYMBOLIC_POSITION.toString(),String.valueOf(eventData.symbolicPosition))
			.put(ParamKey.DURATION.toString(), eventData.getDuration())
			.put(ParamKey.BITRATE.toString(),String.valueOf(eventData.bitrate)) 
			.put(ParamKey.RESOLUTION.toString(),eventData.resolution) 
			.put(ParamKey.EFFECTIVE_VIEW_EVENT.toString(),eventData.viewHourBucket);
		} catch(JSONException e1) {
			e1.printStackTrace();
			new StringBuilder("Fail to post postEffectiveView message - ").append(e1.toString());
		}			
		post(eb);
	}
	/**
	 * Check an event time against the time elapsed since the last event
	 * @return true if eventTime is positive and less than
	 *         systemTime - lastEventTime + 10 seconds
	 */
	public final boolean validateTime(long systemTime, long eventTime) {
		boolean validate = false;
		
		// Allows a 10-second margin: with lastEventTime 5000 and systemTime 20000 the bound is
		// 25000, so eventTime 24999 passes while 25000 or 0 fails.
		if(systemTime - lastEventTime + 10 * 1000 > eventTime && eventTime > 0){
			new StringBuilder("[validateTime:true] CaculatedTime: ").append(systemTime - lastEventTime + 10 * 1000).append(" / eventTime: ").append(eventTime);
			validate = true;
		} else {
			new StringBuilder("[validateTime:false] CaculatedTime: ").append(systemTime - lastEventTime + 10 * 1000).append("/ eventTime: ").append(eventTime);
		}
		return validate;
	}
	/**
	 * Refresh session; a new session value is generated after 30 minutes without events
	 */
	public final void refreshSession(long systemTime) {
		// The session lasts while refreshes come within 30 minutes (1800000 ms) of each other:
		// with start 1000, a refresh at 1801000 keeps it, while one at 1801001, or a first call
		// with start 0, stores a new UUID in streamingServerName. Both branches move the start
		// time forward.
		if(eventData.sessionStartTime != 0 && (systemTime - 1800000) <= eventData.sessionStartTime) {
			eventData.sessionStartTime = systemTime;
		} else {
			eventData.sessionStartTime = systemTime;
			eventData.streamingServerName = Platform.newUuid();
		}
	} 
	/**
	 * Initialize fields which must be set before posting data.
	 */
	public final void initRequiredFields(int eventType){
		// Resets the common keys to false; putting an existing key again keeps its earlier
		// position in the LinkedHashMap.
		eventData.requiredFieldMap.put("customerKey", false);	
		eventData.requiredFieldMap.put("userType", false);	
		eventData.requiredFieldMap.put("userId", false);	
		eventData.requiredFieldMap.put("streamingServerName", false);		
		eventData.requiredFieldMap.put("sessionId", false); 
		eventData.requiredFieldMap.put("abTestMark", false);
		eventData.requiredFieldMap.put("mediaPlayerVersion", false);
		eventData.requiredFieldMap.put("platformName", false);
		eventData.requiredFieldMap.put("applicationName", false);
		eventData.requiredFieldMap.put("applicationVersion", false);
		
		// Type 0 adds six content keys including bitRate and resolution, type 3 adds four without
		// them, and any other value adds none.
		switch(eventType) {
		case 0:
			eventData.requiredFieldMap.put("live", false);
			eventData.requiredFieldMap.put("movieId", false);
			eventData.requiredFieldMap.put("movieCategory", false);
			eventData.requiredFieldMap.put("bitRate", false);	
			eventData.requiredFieldMap.put("resolution", false);
			eventData.requiredFieldMap.put("liveChannelName", false);
			break;
		case 3:
			eventData.requiredFieldMap.put("live", false);
			eventData.requiredFieldMap.put("movieId", false);
			eventData.requiredFieldMap.put("movieCategory", false);
			eventData.requiredFieldMap.put("liveChannelName", false);
			break;
		}
	}
	
	/**
	 * Queue JSON data
	 */
	public final void post(JSONObject json) {
		EventSender sender = EventSender.getInstance();
		String customerKey = eventData.customerKey;
		String text = json.toString();
		// Known keys: accepted ones queue without a key, rejected ones drop the event
		if(sender.validatedKeys.containsKey(customerKey)) {
			if(sender.validatedKeys.get(customerKey).booleanValue()) {
				sender.eventQueue.add(sender.new QueuedEvent(null, text));
			}
		} else {
			sender.eventQueue.add(sender.new QueuedEvent(customerKey, text));
		}
	}
}
