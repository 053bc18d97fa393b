package com.eldelin.fuugo.model.content.layout.sections;

/**
 * Geometry of a boxed card: the aspect ratio of a cell and, in percent (0-100) of the cell, the
 * offsets of its primary area and of its first image, plus three box options.
 */
public class MetricSpec {
	public int aspectWidth;
	public int aspectHeight;
	public int primaryOffsetLeftPercent;
	public int primaryOffsetTopPercent;
	public int primaryOffsetRightPercent;
	public int primaryOffsetBottomPercent;
	public int firstSourceOffsetLeftPercent;
	public int firstSourceOffsetTopPercent;
	public int firstSourceWidthPercent;
	public int firstSourceHeightPercent;
	public int firstBoxOption;
	public int secondBoxOption;
	public int thirdBoxOption;
}
