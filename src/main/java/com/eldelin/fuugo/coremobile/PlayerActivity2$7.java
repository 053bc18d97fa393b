package com.eldelin.fuugo.coremobile;

import com.eldelin.fuugo.coremobile.ui.player2.PlaybackException;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;

import java.util.Vector;

final class PlayerActivity2$7 implements ItemObserver {
    final PlayerActivity2 activity;

    PlayerActivity2$7(PlayerActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemChanged(ItemObserver observer, Item item, boolean expanded) {
        // Only container items are handled; any other item is ignored.
        if (item instanceof ItemContainer) {
            ItemContainer container = (ItemContainer) item;
            new StringBuilder("onLoaded() - loading more finished: ").append(container).append(", size: ").append(container.getItems().size());
            Vector<Item> items = container.getItems();
            // The loader's list is replaced by the container's items, not merged with them.
            activity.loader.items = items;
            // In TV mode the item list is not refreshed here.
            if (!MobileApplication.isTvMode(activity)) {
                activity.itemList.updateItems();
            }
            // If building the info fails, currentInfo and the info view keep their previous state.
            try {
                activity.currentInfo = PlayerActivity2.createInfo(activity, items);
                activity.player.init(activity.resolver, activity.currentInfo);
            } catch (PlaybackException exception) {
                exception.printStackTrace();
            }
        }
    }
}
