/*
 * Lets subclasses share the reporter, the attached Context and a Clock. attach spreads the context
 * to the tracker, eventData and Platform. initSessionId persists a per-install id, and
 * getTimestampLabel formats labels for playback events.
 */
package com.caltelix.player.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltelix.player.message.PlaybackTracker;
import com.caltelix.player.state.LogTag;
import com.caltelix.player.state.Platform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base class for all trackers. Each instance owns its own PlaybackTracker reporter and a log tag
 * named after the concrete class.
 */
public abstract class TrackerBase {
	private LogTag logger;
	/**
	 * Created in this constructor, which runs before any subclass constructor body, so subclasses
	 * can call reporter.initRequiredFields.
	 */
	public volatile PlaybackTracker reporter;
	protected Context context;
	protected PlayerTracker.Clock clock;
	
	public TrackerBase(){
		this.logger = LogTag.create("STLZ." + this.getClass().getSimpleName() + ":");
		this.reporter = new PlaybackTracker();
	}
	
	protected final void initSessionId(){
		// attach must come first, because this.context is read here.
		SharedPreferences prefs = this.context.getSharedPreferences("szrid", Context.MODE_PRIVATE);
		
		String szrId = prefs.getString("szrid", "");
		// A missing or empty value gets a new UUID. commit writes it before returning, so later
		// calls and later runs reuse the same id.
		if((szrId == null) || (szrId.equals("")))
		{
			SharedPreferences.Editor edit = prefs.edit();
			szrId = Platform.getInstance().newUuid();			
			edit.putString("szrid", szrId);
			edit.commit();
		}
		
		reporter.eventData.userId = szrId;
	}
	
	 public void attach(Context context){
		 this.context = context;
		 reporter.eventData.context = context;
		 Platform.setContext(context);
	 }
	 
	 
	  public final String getTimestampLabel(){
		 String label = null;
		 // Live labels are "L" plus the UTC hour and minute, for example 14:05 gives "L1405".
		 if(this.reporter.eventData.liveFlag == "t"){
			
			long time = Platform.getInstance().getTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat("'L'HHmm");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			label = format.format(date).toString();
		 }
		 else
		 {
			 if(this.clock == null)
			 {
				 label = "V0000";
			 }
			 else
			 {
				 // Otherwise the label is "V" plus four-digit minutes: 754000 ms gives 754 s, then
				 // 12 minutes, so "V0012". Values of 10000 minutes or more print more digits.
				 long playMSec = getElapsedMinutes();				 
				 label = String.format("V%04d", (playMSec/1000)/60);
			 }
		 }
		 return label;
	 }
	 
	 /**
	  * Returns the Clock's start time, or 0 when no clock is set.
	  */
	 public synchronized long getElapsedMinutes(){
			long videoTime = 0;
			try{
				videoTime = clock.getStartTime();				
			}catch(NullPointerException e){
				 e.toString();
			}
			return videoTime;		
	 }
	 
	 public final synchronized long getPlayTime(){
		 long videoTime = 0;
		 try{
			videoTime = this.clock.getCurrentTime();
		 }catch(NullPointerException e){
			 e.toString();
		 }
		 return videoTime;		
	 }
	 
	 public final synchronized long getBufferTime(){
		 return 0L;
	 }
	 
	 public final synchronized String getSessionTag(){
		 return null;
	 }
}
