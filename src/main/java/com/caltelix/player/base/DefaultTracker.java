/*
 * A tracker that calls initRequiredFields(3) on its reporter and, when attached, stores the
 * context and then loads or creates the persisted session id.
 */
package com.caltelix.player.base;

import android.content.Context;

import com.caltelix.player.state.LogTag;

public final class DefaultTracker extends TrackerBase{
	private LogTag logger;
	
	public DefaultTracker(){
		this.logger = LogTag.create("STLZ." + this.getClass().getSimpleName() + ":");
		this.reporter.initRequiredFields(3);
	}
		
	@Override
	public final void attach(Context context){
		super.attach(context);
		this.initSessionId();
	}
	
	
	
}
