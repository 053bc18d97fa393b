package com.eldelin.fuugo.content.model.home.sections;

import com.eldelin.fuugo.content.model.page.sections.EpgSection;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * The channel list of a live page or player: the one EPG-capable section, built by the feed
 * parser for livestream sections and by PlayerActivity3. It is an EpgCapable and an EpgSection,
 * the names the live page and the players check it under.
 */
public class LiveStreamSection extends EpgSection {

	public LiveStreamSection(Item.ItemType type, int id, String title, Vector<Item> items) {
		super(type, id, title, items);
	}
}
