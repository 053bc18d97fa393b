package com.eldelin.fuugo.core.ui.metric;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

/**
 * A pager page of boxed cards: the grid cell's size, and its first image's size as the image
 * size. The offsets and box options place the parts inside the cell.
 */
public final class BoxMetric extends Metric {
	public final int defaultRows, pageSize;

	public BoxMetric(Section.CardLayout cardLayout, int cardVariant, int numberOfColumns, int numberOfRows, int primaryOffsetLeft, int primaryOffsetTop, int primaryOffsetRight, int primaryOffsetBottom, Item.ImageType imageType, int firstSourceOffsetLeft, int firstSourceOffsetTop, int firstSourceWidth, int firstSourceHeight, int gridColumnWidth, int gridColumnHeight, int firstBoxOption, int secondBoxOption, int thirdBoxOption) {
		super(cardLayout, cardVariant, numberOfColumns, gridColumnWidth, gridColumnHeight, imageType);
		setImageSize(firstSourceWidth, firstSourceHeight);
		defaultRows = numberOfRows;
		pageSize = numberOfColumns;
	}
}
