/*
 * Turns player callbacks into transitions of a StateMachine and posts playback events through the
 * reporter inherited from TrackerBase. applyConfig copies a JSON of player properties into the
 * reporter's EventData, marks the required fields it finds, and sets static reporter options.
 * onLoadStart records the start time that onPlayerReady later uses for the loading time.
 * onPlayerReady and onError post only when EventData.checkRequiredFields passes. Pause, play and
 * stop events carry a label from getTimestampLabel. The BufferingTracker and ViewHourTracker
 * helpers are started and stopped around these transitions, and a Clock given to setClock supplies
 * the play positions.
 */
package com.caltelix.player.base;

import android.content.Context;

import com.caltelix.player.message.EventBuilder;
import com.caltelix.player.message.EventData;
import com.caltelix.player.message.PlaybackTracker;
import com.caltelix.player.state.BufferingTracker;
import com.caltelix.player.state.LogTag;
import com.caltelix.player.state.Platform;
import com.caltelix.player.state.PlayerProperties;
import com.caltelix.player.state.PlayerState;
import com.caltelix.player.state.StateMachine;
import com.caltelix.player.state.ViewHourTracker;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerTracker extends TrackerBase {

	/**
	 * Every handler reads stateMachine.state to choose its transition; the constructor puts it in
	 * LOADING_PLAYER.
	 */
	public StateMachine stateMachine = new StateMachine();
	/**
	 * Its buffering flag gates requestBuffering; pause, play and stop all call stopBuffering on
	 * it.
	 */
	public BufferingTracker bufferingController;
	/**
	 * onPlay restarts it by setting lastTime and active; onPause and onStop stop it.
	 */
	public ViewHourTracker progressTimer;
	private LogTag logger;
	/**
	 * Set together with the inherited clock in setClock; renewSession skips initSessionId while it
	 * is null.
	 */
	protected Clock clockSource;
	
	public PlayerTracker(){
		this.logger = LogTag.create("STLZ." + this.getClass().getSimpleName() + ":");
		// Starting in LOADING_PLAYER lets requestBuffering move to INITIAL_BUFFERING even before
		// onPlayerReady.
		this.stateMachine.changeState(PlayerState.LOADING_PLAYER);
		this.reporter.initRequiredFields(0);
		// Both helpers receive this tracker, so they are built after reporter has been initialised.
		this.bufferingController = new BufferingTracker(this);
		this.progressTimer = new ViewHourTracker(this);
	}
	
	
	public final void applyConfig(PlayerProperties playerProperties){
		// A null argument leaves every field unchanged.
		if(playerProperties != null)
		{
			JSONObject playerPropJsonObj = playerProperties.properties;			
			// These locals are aliases of the same JSONObject and reporter, not copies.
			PlaybackTracker streamlyzer = this.reporter;
			JSONObject jsonObject = playerPropJsonObj;
			PlaybackTracker tracker = streamlyzer;
			JSONObject str = jsonObject;
		
			// The base url goes through a static setter on PlaybackTracker rather than through
			// this reporter; a JSONException leaves it unchanged.
			if( str.has("STLZ_MESSAGEFRONT_URL") )
			{
				String msgFrontUrl = null;
				try {
					msgFrontUrl = str.getString("STLZ_MESSAGEFRONT_URL");
					PlaybackTracker.setBaseUrl(msgFrontUrl);
				} catch (JSONException e) {
				}	
			}
			if ( str.has("STLZ_DEBUG_MODE") ) {
				String  flag = null ;
				try {
					 flag = str.getString("STLZ_DEBUG_MODE");
				} catch (JSONException e1) {
				}
				// Only the exact string "true" turns logging on; "TRUE", "1" or any other value
				// turns it off.
				if ( flag.equals ("true") )
					PlaybackTracker.setLogEnabled ( true );
				else
					PlaybackTracker.setLogEnabled ( false );
			}
			EventData eventData = tracker.eventData;
			if( str != null )
			{
				// Each key present in requiredFieldMap is marked true; nothing here resets a mark,
				// so marks from earlier calls remain.
				Iterator<?> paramKeys = str.keys();
				while( paramKeys.hasNext() )
				{
					String key = paramKeys.next().toString();					
					// Keys unknown to EventData.paramNames are not rejected and still go through
					// the required-field check and the lookups below.
					if(!EventData.paramNames.containsKey(key)){						
						new StringBuilder("[").append(key).append("] is an invalid key.");
					}				
					if(eventData.requiredFieldMap.containsKey(key)){							
						eventData.requiredFieldMap.put(key, true);						
					}
				}
				// The result is not used here; onPlayerReady and onError call it again before
				// posting.
				eventData.checkRequiredFields();
				// All lookups share one try, so an exception from any of them skips every
				// assignment after it.
				try {
					if (str.has("customerKey"))	eventData.customerKey = str.getString("customerKey");
					// Config keys and the EventData fields they fill have different names here,
					// for example "userId" fills gender and "userEmail" fills yearOfBirth; follow
					// the code, not the key names, when tracing a value.
					if (str.has("userId"))	eventData.gender = str.getString("userId");
					if (str.has("userEmail"))	eventData.yearOfBirth = str.getString("userEmail");
					
					if (str.has("userType"))		eventData.serviceType = str.getString("userType");
					if (str.has("gender"))
					{
						String gen = str.getString("gender");
						// The comparison ignores case: "F" or "Female" gives "f", "MALE" gives
						// "m", and any other value such as "X" is stored as given in movieId.
						if( gen.equalsIgnoreCase("f") || gen.equalsIgnoreCase("female"))
						{
							eventData.movieId = "f";
						}
						else if( gen.equalsIgnoreCase("m") || gen.equalsIgnoreCase("male") )
						{
							eventData.movieId = "m";
						}
						else
						{
							eventData.movieId = gen;
						}
					}
					if (str.has("yearOfBirth"))	eventData.movieName = str.getString("yearOfBirth");
					if (str.has("streamingServerName"))	eventData.movieCategory = str.getString("streamingServerName");				
					if (str.has("sessionId"))	eventData.movieContentsProvider = str.getString("sessionId");
					
					if (str.has("abTestMark"))	eventData.movieSubcategory = str.getString("abTestMark");
				
					if (str.has("serviceType"))	eventData.movieRate = str.getString("serviceType");
					if (str.has("playerPlatformVersion"))	eventData.userDefinedEvent = str.getString("playerPlatformVersion");
					
					if (str.has("mediaPlayerVersion"))	eventData.previousLiveChannel = str.getString("mediaPlayerVersion");
					if (str.has("platformName"))	eventData.previousMovieId = str.getString("platformName");
					if (str.has("applicationName"))	eventData.previousMovieName = str.getString("applicationName");
					if (str.has("applicationVersion")) eventData.previousLiveService = str.getString("applicationVersion");
					
					if (str.has("live")) {
						String liveStr = str.getString("live");
						
						// Only the lowercase "t" gives FlagValue.TRUE; "true" or "T" give FALSE.
						// getTimestampLabel compares liveFlag with "t" to choose a live label.
						if( "t".equals(liveStr) )
						{
							eventData.liveFlag = EventData.FlagValue.TRUE.toString();
						}
						else
						{
							eventData.liveFlag = EventData.FlagValue.FALSE.toString();
						}
					}
					if (str.has("movieId"))	
					{
						// The previous seriesName moves to applicationName before it is
						// overwritten. With movieId "A" on one call and "B" on the next,
						// seriesName becomes "B" and applicationName becomes "A". The three blocks
						// below shift their fields the same way.
						eventData.applicationName = eventData.seriesName;
						eventData.seriesName = str.getString("movieId");
					}
												
					if (str.has("movieName"))	
					{
						eventData.applicationVersion = eventData.seasonId;
						eventData.seasonId = str.getString("movieName");
					}
					if (str.has("movieCategory"))	eventData.seasonName = str.getString("movieCategory");
					
					// onPlay later resets bitrate to "0" and resolution to null, so these values
					// last only until the next play.
					if (str.has("bitRate")) eventData.bitrate = str.getString("bitRate");
					if (str.has("resolution"))	eventData.resolution = str.getString("resolution");
												
					if (str.has("liveChannelID"))
					{
						eventData.playerPlatformVersion = eventData.episodeName;
						eventData.episodeName = str.getString("liveChannelID");
					}				
					if (str.has("liveChannelName"))	
					{
						eventData.platformName = eventData.episodeId;
						eventData.episodeId = str.getString("liveChannelName");
					}				
									
					if (str.has("movieSubcategory")) eventData.audioLanguage = str.getString("movieSubcategory");
					if (str.has("movieContentsProvider"))	eventData.subtitleLanguage = str.getString("movieContentsProvider");
					
					if (str.has("movieRate"))	eventData.thumbnailImage = str.getString("movieRate");					
					if (str.has("seriesId"))	eventData.liveChannelId = str.getString("seriesId");
					if (str.has("seriesName"))	eventData.liveChannelName = str.getString("seriesName");				
					if (str.has("seasonId"))	eventData.liveChannelCode = str.getString("seasonId");
					if (str.has("seasonName"))	eventData.browserName = str.getString("seasonName");				
					
					if (str.has("episodeId"))	eventData.browserVersion = str.getString("episodeId");
					if (str.has("episodeName"))	eventData.deviceVendor = str.getString("episodeName");					
					if (str.has("thumbnailImage"))	eventData.ticketId = str.getString("thumbnailImage");					
												
					if (str.has("audioLanguage"))	eventData.serviceUniqueId = str.getString("audioLanguage");
									
					if (str.has("subtitleLanguage")) {
						 String lang = str.getString("subtitleLanguage");
						 eventData.eventGroup = lang;
					}					
				} catch (Exception e) {
				   e.toString();				  
				}							
			}			
		}
	 }
	
	@Override
	public final void attach(Context context){
		super.attach(context);
	}

	
	
	/**
	 * clock feeds getTimestampLabel and getPlayTime, while clockSource gates renewSession; passing
	 * null clears both.
	 */
	public final void setClock(Clock clockObj){
		this.clock = clockObj;
		this.clockSource = clockObj;
	}
	
	/**
	 * A new UUID goes into userType on every call. initSessionId runs only when a clock is set,
	 * and it needs attach to have been called first so that context is non-null.
	 */
	public final void renewSession(){
		EventData eventData = this.reporter.eventData;
		eventData.userType = Platform.getInstance().newUuid();
		
		if(this.clockSource == null){
			return;
		}
		
		this.initSessionId();
		
	}

	
	
	 /**
	  * playStartTime is the reference for the loading time. For example, a start at 10000 ms and
	  * ready at 12500 ms give 2500.
	  */
	 public final void onLoadStart(){
		 PlaybackTracker tracker = this.reporter;
			long startTimeStamp = Platform.getInstance().getTimeMillis();
			tracker.playStartTime = startTimeStamp;
			this.stateMachine.changeState(PlayerState.LOADING_PLAYER);
	 }
	 
	 public final void onPlayerReady(){
			 // The state changes even when required fields are missing; only the event is
			 // withheld.
			 this.stateMachine.changeState(PlayerState.PLAYER_READY);
			
			PlaybackTracker tracker = this.reporter;
	    	long eventTimeStamp = Platform.getInstance().getTimeMillis();
			if(tracker.eventData.checkRequiredFields())
			{
				long loadingTime = 0;
		    	loadingTime = eventTimeStamp - tracker.playStartTime;
		    	tracker.refreshSession(eventTimeStamp);
		    	EventBuilder playerReadyEvent  = new EventBuilder(tracker.eventData);
		    	EventData eventData = tracker.eventData;
		    	eventData.eventTime = eventTimeStamp;
		    	
		    	eventData.eventType = EventData.EventType.PLAYER_READY;
		    	
		    	try {
					// The body carries ticketId, which applyConfig fills from "thumbnailImage",
					// and the loading time computed above.
					playerReadyEvent.addHeader().addSession().addDevice().addContent().getBody()
					.put(EventData.ParamKey.THUMBNAIL_IMAGE_URL.toString(), tracker.eventData.ticketId)
					.put(EventData.ParamKey.PLAYER_LOADING_TIME.toString(), loadingTime);									
				} catch (JSONException e) {
					e.printStackTrace();							
					new StringBuilder("Fail to post PlayerReady message - ").append(e.toString()); 
				}
				tracker.post(playerReadyEvent);
				// lastEventTime moves only when an event is actually posted.
				tracker.lastEventTime = eventTimeStamp;
			}
	 }
	 

	 
	 /**
	  * Only PLAYER_READY and PAUSED lead to buffering; any other state ignores the call.
	  */
	 public final void onResume(){
		
				switch(this.stateMachine.state)
	 			{
					case PLAYER_READY:
						this.requestBuffering();					
						break;
					case PAUSED:
						this.requestBuffering();					
						break;
				}
	 }
	 
	 public final void onPause(){
	
				    // Buffering stops even when already paused, but a second pause returns before
				    // posting another PAUSE event.
				    this.bufferingController.stopBuffering();
				    
					if(this.stateMachine.state == PlayerState.PAUSED)
					{
						 return;
					}
			        
			        switch(this.stateMachine.state)
			        {
				        case SEEK_BUFFERING:
				        	this.bufferingController.stopBuffering();
				        	break;
			        }
					this.progressTimer.stop();
					this.bufferingController.stopBuffering();
					// The event is posted while the old state is still set; the move to PAUSED
					// comes after.
					this.reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.PAUSE, this.getTimestampLabel());
					this.stateMachine.changeState(PlayerState.PAUSED);		
	 }


	 /**
	  * Buffering stops first. A repeated play in FIRST_PLAY or PLAY then returns without posting,
	  * so no duplicate event is sent.
	  */
	 public final void onPlay() {
		 
		        this.bufferingController.stopBuffering();
		        
				if(this.stateMachine.state == PlayerState.FIRST_PLAY
				|| this.stateMachine.state == PlayerState.PLAY	)
				{
					return;
				}

				switch(this.stateMachine.state)
				{
					// Only the first play after initial buffering posts FIRST_PLAY; BUFFERING,
					// SEEK_BUFFERING and every other state post PLAY.
					case INITIAL_BUFFERING:
						this.stateMachine.changeState(PlayerState.FIRST_PLAY);		        
						this.reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.FIRST_PLAY, this.getTimestampLabel());
						break;
			   	    case BUFFERING:
				        this.stateMachine.changeState(PlayerState.PLAY);
				    	this.reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.PLAY, this.getTimestampLabel());
			   	        break;
			 	    case SEEK_BUFFERING:
		  			    this.bufferingController.stopBuffering();
			   	        this.stateMachine.changeState(PlayerState.PLAY);
			   	        this.reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.PLAY, this.getTimestampLabel());
			   	        break;
			   						   	        
				   	default:
				        this.stateMachine.changeState(PlayerState.PLAY);
				        this.reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.PLAY, this.getTimestampLabel());
				        break;	        
				   	 
			    }
				
				
				long bufferTime = this.getBufferTime();
	   		 	String sessionTag = this.getSessionTag();
	   		 	// getPlayTime returns the clock's current time, or 0 without a clock, and that
	   		 	// value becomes the reported duration.
	   		 	long currentPlayTime = this.getPlayTime();
	   		 	
				this.reporter.eventData.bitrate = "0";
				this.reporter.eventData.resolution = null;
				this.reporter.eventData.duration = currentPlayTime;
	   		 	
	   		 	// The progress timer restarts from now, so time spent paused or buffering is not
	   		 	// counted.
	   		 	this.progressTimer.lastTime = Platform.getInstance().getTimeMillis();
	   		 	this.progressTimer.active = true;
	   		 	
			
	 }
	  
	  
	  /**
	   * Nothing happens while the controller is already buffering, so repeated calls don't restart
	   * it.
	   */
	  public final void requestBuffering() {	      
	        if(this.bufferingController.buffering == false)
	        {
	        	switch(this.stateMachine.state)
	 			{
	 	    		// PLAYER_READY and LOADING_PLAYER use initial-buffering mode; PAUSED, PLAY and
	 	    		// FIRST_PLAY use normal buffering; other states such as STOP or SEEK_BUFFERING
	 	    		// are left unchanged.
	 	    		case PLAYER_READY:
	 	    		case LOADING_PLAYER:
	 	    			this.stateMachine.changeState(PlayerState.INITIAL_BUFFERING);					
	 					this.bufferingController.startBuffering(BufferingTracker.BufferingMode.INITIAL_BUFFERING);
	 	    			break;
	 	    		case PAUSED:
	 	    		case PLAY:
	 	    		case FIRST_PLAY:
	 	    			this.stateMachine.changeState(PlayerState.BUFFERING);					
	 					this.bufferingController.startBuffering(BufferingTracker.BufferingMode.BUFFERING);
	 					break;
	 	    	}
	        }
	    }
	  
	  
	  /**
	   * The state is not changed, and without the required fields the error is not posted at all.
	   */
	  public final void onError(String errorMessage){
		  PlaybackTracker tracker = this.reporter;
	      long eventTimeStamp = Platform.getInstance().getTimeMillis();
	      if(tracker.eventData.checkRequiredFields())
	  	  {
	    	tracker.refreshSession(eventTimeStamp);
	    	EventBuilder playerErrorEvent = new EventBuilder(tracker.eventData);
	    	EventData eventData = tracker.eventData;
	    	eventData.eventTime = eventTimeStamp;
	    	// The message is held in abTestMark and then copied into the body under the
	    	// ERROR_MESSAGE key.
	    	eventData.abTestMark = errorMessage;
			eventData.eventType = EventData.EventType.ERROR_MESSAGE;
			try {
				playerErrorEvent.addHeader().addSession().addDevice().addContent().getBody()
				.put(EventData.ParamKey.ERROR_MESSAGE.toString(), tracker.eventData.abTestMark);					
			} catch (JSONException e) {
				e.printStackTrace();						
				new StringBuilder("Fail to post PlayerLoadingFailure message - ").append(e.toString()); 
			}
			tracker.post(playerErrorEvent);
			tracker.lastEventTime = eventTimeStamp;
	  	  }						
	  }
	  
	  
	  /**
	   * There is no state check, so every call stops both helpers and posts a STOP event.
	   */
	  public final void onStop(){
		    this.progressTimer.stop();
			this.bufferingController.stopBuffering();
			this.reporter.postPlaybackEvent(Platform.getInstance().getTimeMillis(), EventData.PlaybackState.STOP, this.getTimestampLabel());
			this.stateMachine.changeState(PlayerState.STOP);
  	 }
	  
	  /**
	   * Ends the polling threads of both helpers, for an owner that is destroyed. onStop leaves them
	   * running, as a screen that restarts keeps using its tracker.
	   */
	  public final void release(){
		    this.bufferingController.release();
		    this.progressTimer.release();
	  }
	  
	  
	  /**
	   * getStartTime is read by getElapsedMinutes, which the timestamp label treats as
	   * milliseconds; getCurrentTime supplies the duration set in onPlay.
	   */
	  public static interface Clock{
		  public abstract long getStartTime();
		  public abstract long getCurrentTime();
	  }

}
