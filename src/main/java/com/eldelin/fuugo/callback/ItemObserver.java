package com.eldelin.fuugo.callback;

import com.eldelin.fuugo.model.items.Item;

/**
 * Implementations receive the observer that raised the change, the changed item and whether its
 * load succeeded.
 */
public interface ItemObserver {
    void onItemChanged(ItemObserver who, Item item, boolean success);
}
