package com.eldelin.fuugo.utils;

/**
 * Scales a size to a target width, keeping its aspect ratio.
 */
public final class ScaleUtils {

	public static final class ScaledSize {
		public final int width;
		public final int height;

		ScaledSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/** name only tells the caller apart in logs */
	public static ScaledSize computeScaledSize(String name, int targetWidth, int width, int height) {
		new StringBuilder("computeScaledSize() - ").append(name);
		return new ScaledSize(targetWidth, width == 0 ? 0 : Math.round((float) height * targetWidth / width));
	}
}
