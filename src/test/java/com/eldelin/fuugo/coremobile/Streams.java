package com.eldelin.fuugo.coremobile;

import android.media.MediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.backend.Backend;

/**
 * Gives Robolectric's MediaPlayer the streams of the backend stand-in's feeds: each content url
 * plays for the item's duration, its first frame shown after 1 ms, (seconds in the feed); a stream without one (a livestream) runs a day.
 */
final class Streams {

	private Streams() {
	}

	static void install() {
		try {
			for (java.io.File feed : Backend.dataFile("feed/main").listFiles()) {
				if (feed.getName().endsWith(".json") && !feed.getName().equals("broken.json")) {
					add(new JSONObject(Backend.readData("feed/main/" + feed.getName())), 86400000);
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void add(Object node, int duration) throws Exception {
		if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				add(((JSONArray) node).get(i), duration);
			}
		} else if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			int own = object.has("duration") ? object.getInt("duration") * 1000 : duration;
			if (object.has("url")) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(own, 0);
				info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(object.getString("url")), info);
			}
			for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				add(object.get(keys.next()), own);
			}
		}
	}
}
