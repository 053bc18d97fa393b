package com.eldelin.fuugo.model.sections;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.data.model.sections.remote.RemoteSection;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * A section whose items are fetched from url when it is first shown, through its
 * playbackObserver. It also keeps the smart memory: the items last watched, newest first, at most
 * smartMemoryLimit of them. Positions are remembered only between minPosition and skipMargin
 * before the end.
 */
public class AsyncSection extends RemoteSection implements ItemObserver {

	public PlaybackObserver playbackObserver = null;
	public boolean loaded = false;
	public final Vector<Item> smartMemory = new Vector<>();
	public int smartMemoryLimit = 10;
	public int minPosition = 10;
	public int skipMargin = 60;

	public AsyncSection(ItemType type, int id, String title, String url) {
		super(type, id, title, url);
	}

	@Override
	public boolean needsLoading() {
		return !loaded;
	}

	@Override
	public void onItemChanged(ItemObserver who, Item item, boolean success) {
		loaded = loaded || success;
	}

	public Vector<Item> getSmartMemory() {
		return smartMemory;
	}

	public void removeSmartMemoryItem(Item item) {
		smartMemory.remove(item);
	}

	/** The item with this unique id, or null */
	public Item findItem(String uid) {
		for (Item item : items) {
			if (item.getMetadata(MetadataKey.UNIQUE_ID).equals(uid)) {
				return item;
			}
		}
		return null;
	}

	/** Puts a changed item back in place of the one with its id */
	public void updateItem(Item item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == item.getId()) {
				items.set(i, item);
			}
		}
	}
}
