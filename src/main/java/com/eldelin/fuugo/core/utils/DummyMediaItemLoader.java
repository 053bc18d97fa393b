/*
 * Implements PlaybackObserver with no effect: listener and property calls are ignored, isActive
 * always reports true and hasProperty always reports false, so a caller never sees an item as
 * pending.
 */
package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;

public final class DummyMediaItemLoader implements PlaybackObserver
{
	//- Public Methods -----------------------------------------------
	@Override
	public final boolean isActive() { return true; }

	@Override
	public final void setProperty(Item item, Object content) { }

	@Override
	public final void clearProperty(Item item) {}

	@Override
	public final void onStarted() {}

	@Override
	public final void addListener(ItemObserver listener) {}

	@Override
	public final void removeListener(ItemObserver listener) {}

	@Override
	public final boolean hasProperty( Item item ) { return false; }
}
