/*
 * A tracker that calls initRequiredFields(2) on its reporter and, when attached, loads or creates
 * the stored session id.
 */
package com.caltelix.player.base;

import android.content.Context;

public final class ChannelTracker extends TrackerBase{
	public ChannelTracker(){
		this.reporter.initRequiredFields(2);
	}
	
	@Override
	public final void attach(Context context){
		super.attach(context);
		this.initSessionId();
	}

}
