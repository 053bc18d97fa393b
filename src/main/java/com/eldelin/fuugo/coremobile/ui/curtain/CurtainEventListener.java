package com.eldelin.fuugo.coremobile.ui.curtain;

import com.eldelin.fuugo.model.items.Item;

/**
 * Told by a curtain when the user picks an item in it, or when it needs an authorization first.
 */
public interface CurtainEventListener {
    void onMediaItemSelected(Item item);

    void onAuthorizationRequired();
}
