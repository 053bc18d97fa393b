package com.eldelin.fuugo.content.model.page.sections;

import com.eldelin.fuugo.model.content.sections.types.EpgCapable;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * The EPG-capable section under the name the page players read; hasEpg is its epgEnabled flag
 * there, and the feed parser sets both. The section built is a LiveStreamSection.
 */
public class EpgSection extends EpgCapable {

	public boolean hasEpg = false;

	public EpgSection(Item.ItemType type, int id, String title, Vector<Item> items) {
		super(type, id, title, items);
	}
}
