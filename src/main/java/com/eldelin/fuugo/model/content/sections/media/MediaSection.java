package com.eldelin.fuugo.model.content.sections.media;

import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * A section that lists media items, and the card layouts its items are shown with.
 */
public interface MediaSection {

	/**
	 * Size, aspect ratio and variant of a card. The name reads SIZE_RATIO_VARIANT.
	 */
	enum CardLayout {
		TV,
		MOLECULAR_16_TO_9_L3,
		MOLECULAR_SQUARE_L3,
		LILLIPUTIAN_2_TO_3_L5,
		LILLIPUTIAN_4_TO_3_L3,
		LILLIPUTIAN_SQUARE_L11,
		TINY_4_TO_3_L3,
		TINY_4_TO_3_L5,
		TINY_16_TO_9_L2,
		TINY_16_TO_9_L3,
		VERY_SMALL_4_TO_3_L1,
		VERY_SMALL_SQUARE_L1,
		VERY_SMALL_SQUARE_L5,
		SMALL_4_TO_3_L1,
		SMALL_3_TO_1_L1,
		SMALL_3_TO_1_L4,
		SMALL_3_TO_1_L5,
		SMALL_2_TO_3_L1,
		SMALL_2_TO_3_L2,
		SMALL_2_TO_3_L7,
		SMALL_16_TO_9_L1,
		SMALL_16_TO_9_L3,
		SMALL_16_TO_9_L6,
		SMALL_16_TO_9_L12,
		SMALL_SQUARE_L1,
		SMALL_PAGER_SQUARE_L1,
		MEDIUM_4_TO_3_L1,
		MEDIUM_4_TO_3_L6,
		MEDIUM_16_TO_9_L1,
		MEDIUM_16_TO_9_L5,
		MEDIUM_16_TO_9_L6,
		MEDIUM_PAGER_2_TO_3_L7,
		MEDIUM_PAGER_16_TO_9_L1,
		MEDIUM_PAGER_16_TO_9_L7,
		LARGE_4_TO_3_L7,
		LARGE_16_TO_9_L1,
		LARGE_16_TO_9_L6,
		LARGE_16_TO_9_L7,
		LARGE_16_TO_9_MASKED,
		LARGE_ADVERTISEMENT_L10,
		LARGE_GOOGLE_PLAY_APP_PROMO_L5,
		LARGE_PROMO_PRODUCT_L15,
		ENORMOUS_PROMO_L5,
		ENORMOUS_PROMO_L8,
		ENORMOUS_PROMO_L9,
		ENORMOUS_PROMO_BOX,
		ENORMOUS_PROMO_PRODUCT,
		ENORMOUS_PAGER_BOX,
		LIVEPAGE_VIDEO_SELECTOR
	}

	Vector<Item> getItems();
}
