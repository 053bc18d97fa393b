package com.eldelin.fuugo.content.model.pages;

import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * A section a player plays from.
 */
public interface SectionBase {
	Vector<Item> getItems();
}
