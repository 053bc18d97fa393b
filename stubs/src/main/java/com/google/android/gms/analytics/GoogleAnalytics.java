// Stand-in for Google Analytics (Play services analytics): hands out trackers that keep their hits; no network.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** configResId names the tracker's XML settings; the stand-in reads none of them. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	/** Screen hits come only from automatic activity tracking, which no stand-in tracker has. */
	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
