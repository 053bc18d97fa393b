// Stand-in for Google Cast's MediaMetadata: title and images of the media sent to a cast device.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaMetadata {
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	private final int mediaType;
	private final Map<String, String> values = new HashMap<>();
	private final List<WebImage> images = new ArrayList<>();

	public MediaMetadata(int mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Takes any key; the Cast library throws IllegalArgumentException when a predefined key is not
	 * a string key.
	 */
	public void putString(String key, String value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return values.get(key);
	}

	public void addImage(WebImage image) {
		images.add(image);
	}

	public List<WebImage> getImages() {
		return images;
	}
}
