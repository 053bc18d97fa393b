package com.eldelin.fuugo.data.model.sections.remote;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * A section whose items live on a server at url.
 */
public class RemoteSection extends Section {

	public String url;

	public RemoteSection(Item.ItemType type, int id, String title, String url) {
		super(type, id, title, new Vector<Item>());
		this.url = url;
	}
}
