// Stand-in for the Google Analytics Tracker: keeps every hit it is sent, in order, instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
	public final List<Map<String, String>> hits = new ArrayList<>();

	Tracker() {
	}

	public synchronized void send(Map<String, String> params) {
		hits.add(new HashMap<>(params));
	}
}
