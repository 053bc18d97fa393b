package com.eldelin.fuugo.core.ui.metric;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

/**
 * The pixel size of one card of a layout: the card (= column) size, the image inside it and which
 * image the card shows. Older names stand beside the newer ones: numColumns = columnCount,
 * cellWidth = columnWidth, imageKey = imageType, widthFactor x heightFactor = the image size.
 */
public class Metric {
	public final Section.CardLayout cardLayout;
	public final int cardVariant;
	public final int columnCount, numColumns, visibleItems;
	public final int width, height, columnWidth, cellWidth;
	public int imageWidth, imageHeight, widthFactor, heightFactor;
	public final Item.ImageType imageType, imageKey;
	public final boolean hasMask;

	public Metric(Section.CardLayout cardLayout, int cardVariant, int numberOfColumns, int width, int height, Item.ImageType imageType) {
		this(cardLayout, cardVariant, numberOfColumns, width, height, imageType, false);
	}

	public Metric(Section.CardLayout cardLayout, int cardVariant, int numberOfColumns, int width, int height, Item.ImageType imageType, boolean hasMask) {
		this.cardLayout = cardLayout;
		this.cardVariant = cardVariant;
		columnCount = numColumns = visibleItems = numberOfColumns;
		this.width = columnWidth = cellWidth = width;
		this.height = height;
		setImageSize(width, height);
		this.imageType = imageKey = imageType;
		this.hasMask = hasMask;
	}

	final void setImageSize(int imageWidth, int imageHeight) {
		this.imageWidth = widthFactor = imageWidth;
		this.imageHeight = heightFactor = imageHeight;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + cardLayout + ", columns=" + columnCount + ", " + width + "x" + height + ", image=" + imageWidth + "x" + imageHeight + " " + imageType;
	}
}
