package com.eldelin.fuugo.model.content.sections.types;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * A section whose channels can show a program guide, when epgEnabled is set.
 */
public class EpgCapable extends Section {

	public boolean epgEnabled = false;

	public EpgCapable(Item.ItemType type, int id, String title, Vector<Item> items) {
		super(type, id, title, items);
	}
}
