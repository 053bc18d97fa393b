package com.eldelin.fuugo.data.loader;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.data.model.sections.remote.RemoteSection;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import java.util.Date;
import java.util.Vector;

/**
 * Loads the content of container items in the background: clearProperty (or setProperty with the
 * day to load, sent as "date" in ms) queues an item, its address's reply (a result list for
 * MediaItemFactory.parse) fills the container, and every listener hears onItemChanged(listener, item, success). hasProperty is
 * true while the item is not queued; onStarted drops the queue and the answers still to come.
 * Without a day, a container asks for the page after the items it holds ("start"), so a load
 * more appends the next page. A channel's EPG start becomes the day loaded last (a whole window's
 * last programme), from which MiniEpgView asks for the next. The loader is active until onStarted
 * and again from the next request.
 */
public final class BackgroundLoader implements PlaybackObserver {
	private final Vector<ItemObserver> listeners = new Vector<>();
	private final Vector<Item> queued = new Vector<>();
	private boolean active = true;

	@Override
	public void onStarted() {
		queued.clear();
		active = false;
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
	public void setProperty(final Item source, final Object value) {
		queued.add(source);
		active = true;
		// a remote section loads from its url; a container keeps its content's address as its title
		// (a channel's EPG, a search's query); other items load from their own url
		HttpRequest request = new HttpRequest(source instanceof RemoteSection ? ((RemoteSection) source).url
				: source instanceof ItemContainer ? ((ItemContainer) source).getTitle() : source.getUrl());
		if (value instanceof Date) {
			request.addParam("date", String.valueOf(((Date) value).getTime()));
		} else if (source instanceof ItemContainer) {
			request.addParam("start", String.valueOf(((ItemContainer) source).getItems().size()));
		}
		request.execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				if (!queued.remove(source)) {
					return;
				}
				if (success && source instanceof ItemContainer) {
					Date day = value instanceof Date ? (Date) value : new Date();
					for (Item item : MediaItemFactory.parse(response.body).items) {
						((ItemContainer) source).addItem(item);
						day = value == null && item instanceof ScheduledItem ? ((ScheduledItem) item).getStartTime() : day;
					}
					if (source instanceof Channel) {
						((Channel) source).setEpgStart(day);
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
		return active;
	}
}
