package com.eldelin.fuugo.utils;

/**
 * A width and height pair.
 */
public final class AspectRatio {

	public final int width;
	public final int height;

	public AspectRatio(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Fitting an item into a box: true when the width is the tighter side, so the width is kept
	 * and the height follows the item's ratio.
	 */
	public static boolean preferWidth(int boxWidth, int boxHeight, int itemWidth, int itemHeight) {
		return (long) itemWidth * boxHeight >= (long) itemHeight * boxWidth;
	}

	@Override
	public String toString() {
		return "AspectRatio@" + width + "x" + height;
	}
}
