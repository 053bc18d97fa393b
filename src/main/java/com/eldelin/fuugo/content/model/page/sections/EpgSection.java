package com.eldelin.fuugo.content.model.page.sections;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * A section of channels that has a program guide when hasEpg is set.
 */
public class EpgSection extends Section {

	public boolean hasEpg = false;

	public EpgSection(Item.ItemType type, int id, String title, Vector<Item> items) {
		super(type, id, title, items);
	}
}
