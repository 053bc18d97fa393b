/*
 * Creates one instance of each of the four tracker classes; only the PlayerTracker is reachable
 * from outside, through the public field tracker, and none of them is attached here.
 */
package com.caltelix.player;

import com.caltelix.player.base.ChannelTracker;
import com.caltelix.player.base.DefaultTracker;
import com.caltelix.player.base.LiveTracker;
import com.caltelix.player.base.PlayerTracker;

public final class PlayerTrackerHub {
	public PlayerTracker tracker;
	private LiveTracker trackerOne;
	private ChannelTracker trackerTwo;
	private DefaultTracker trackerThree;
	
	public PlayerTrackerHub(){
		this.tracker = new PlayerTracker();
		this.trackerOne = new LiveTracker();
		this.trackerTwo = new ChannelTracker();
		this.trackerThree = new DefaultTracker();	
	}
}
