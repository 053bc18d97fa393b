/*
 * Stops the LiveHomeActivity2 data loader whenever the system UI visibility value is exactly zero,
 * meaning the system bars are shown again.
 */
package com.eldelin.fuugo.coremobile;

import android.view.View;

/**
 * Reacts to system UI visibility changes of LiveHomeActivity2.
 */
final class LiveHomeSystemUiListener implements View.OnSystemUiVisibilityChangeListener {

	// ##########################################################################################

	final LiveHomeActivity2	activity;

	// ##########################################################################################

	LiveHomeSystemUiListener(LiveHomeActivity2 activity) {
		super();
		this.activity = activity;
	}

	// ##########################################################################################

	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		// The match is on the whole value, so a value that combines several flags matches neither
		// case and does nothing.
		switch (visibility) {
		case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:// 2
			break;
		case View.SYSTEM_UI_FLAG_VISIBLE:// 0
			// The loader is reached through the activity's dataLoader field, so it must be set
			// before this listener fires.
			activity.dataLoader.stop();
			break;
		}
	}

	// ##########################################################################################
}
