/*
 * A tracker that calls initRequiredFields(1) on its reporter and, once attached, fills
 * eventData.userId from the session id kept in shared preferences.
 */
package com.caltelix.player.base;

import android.content.Context;

import com.caltelix.player.state.LogTag;

public final class LiveTracker extends TrackerBase {
	private LogTag logger;
	
	public LiveTracker(){
		this.logger = LogTag.create("STLZ." + this.getClass().getSimpleName() + ":");
		this.reporter.initRequiredFields(1);
	}
	
	@Override
	public final void attach(Context context){		
		super.attach(context);
		this.initSessionId();
	}
}
