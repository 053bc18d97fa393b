package com.eldelin.fuugo.core.ui.metric;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

/**
 * A promo card spanning a grid column, its image scaled into it after a left offset.
 */
public final class ScaledMetric extends Metric {
	public final int offset;

	public ScaledMetric(Section.CardLayout cardLayout, int cardVariant, int numberOfColumns, int imageWidth, int imageHeight, Item.ImageType imageType, int offset, int gridColumnWidth, int gridColumnHeight) {
		super(cardLayout, cardVariant, numberOfColumns, gridColumnWidth, gridColumnHeight, imageType);
		setImageSize(imageWidth, imageHeight);
		this.offset = offset;
	}
}
