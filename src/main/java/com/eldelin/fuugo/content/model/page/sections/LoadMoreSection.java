package com.eldelin.fuugo.content.model.page.sections;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * The items of a container shown so far; more can be loaded from parentItem.
 */
public class LoadMoreSection extends Section {

	public final Item parentItem;

	public LoadMoreSection(Item parentItem, String title, Vector<Item> items) {
		super(Item.ItemType.PLAYLIST, 0, title, items);
		this.parentItem = parentItem;
	}
}
