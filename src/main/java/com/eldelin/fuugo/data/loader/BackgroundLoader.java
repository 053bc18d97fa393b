package com.eldelin.fuugo.data.loader;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.data.model.sections.remote.RemoteSection;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import java.util.Date;
import java.util.Vector;

/**
 * Loads the content of container items in the background: clearProperty (or setProperty with the
 * day to load, sent as "date" in ms) queues an item, its address's reply (a result list for
 * MediaItemFactory.parse) fills the container, and every listener hears onItemChanged(listener, item, success). hasProperty is
 * true while the item is not queued; onStarted drops the queue and the answers still to come.
 */
public final class BackgroundLoader implements PlaybackObserver {
	private final Vector<ItemObserver> listeners = new Vector<>();
	private final Vector<Item> queued = new Vector<>();

	@Override
	public void onStarted() {
		queued.clear();
	}

	@Override
	public void addListener(ItemObserver observer) {
		if (!listeners.contains(observer)) {
			listeners.add(observer);
		}
	}

	@Override
	public void removeListener(ItemObserver observer) {
		listeners.remove(observer);
	}

	@Override
	public boolean hasProperty(Item source) {
		return !queued.contains(source);
	}

	@Override
	public void clearProperty(Item source) {
		setProperty(source, null);
	}

	@Override
	public void setProperty(final Item source, Object value) {
		queued.add(source);
		// a remote section loads from its url; a container keeps its content's address as its title
		// (a channel's EPG, a search's query); other items load from their own url
		HttpRequest request = new HttpRequest(source instanceof RemoteSection ? ((RemoteSection) source).url
				: source instanceof ItemContainer ? ((ItemContainer) source).getTitle() : source.getUrl());
		if (value instanceof Date) {
			request.addParam("date", String.valueOf(((Date) value).getTime()));
		}
		request.execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				if (!queued.remove(source)) {
					return;
				}
				if (success && source instanceof ItemContainer) {
					for (Item item : MediaItemFactory.parse(response.body).items) {
						((ItemContainer) source).addItem(item);
					}
				}
				for (ItemObserver listener : new Vector<>(listeners)) {
					listener.onItemChanged(listener, source, success);
				}
			}
		});
	}

	@Override
	public boolean isActive() {
		return !queued.isEmpty();
	}
}
