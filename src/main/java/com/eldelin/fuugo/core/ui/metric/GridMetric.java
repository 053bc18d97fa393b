package com.eldelin.fuugo.core.ui.metric;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

/**
 * A pager page of cards: pageSize cards a row, defaultRows rows.
 */
public final class GridMetric extends Metric {
	public final int defaultRows, pageSize;

	public GridMetric(Section.CardLayout cardLayout, int cardVariant, int numberOfColumns, int numberOfRows, int width, int height, Item.ImageType imageType) {
		super(cardLayout, cardVariant, numberOfColumns, width, height, imageType);
		defaultRows = numberOfRows;
		pageSize = numberOfColumns;
	}
}
