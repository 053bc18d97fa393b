package com.eldelin.fuugo.coremobile;

import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The live page of page type 2: the live page of {@link LiveHomeActivity}, whose content loader is
 * released when the hidden system bars come back ({@link LiveHomeSystemUiListener}).
 */
public class LiveHomeActivity2 extends LiveHomeActivity {

	@Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_hide_navigation_bar", false)) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new LiveHomeSystemUiListener(this));
		}
	}
}
