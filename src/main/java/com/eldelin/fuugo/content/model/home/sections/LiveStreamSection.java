package com.eldelin.fuugo.content.model.home.sections;

import com.eldelin.fuugo.model.content.sections.types.EpgCapable;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * The channel list of a live player.
 */
public class LiveStreamSection extends EpgCapable {

	public LiveStreamSection(Item.ItemType type, int id, String title, Vector<Item> items) {
		super(type, id, title, items);
	}
}
