/*
 * Contract for a push-message source: build messages from items, test for pending ones, and step
 * through current and next.
 */
package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.model.items.Item;

public interface MessageSource {

    SimplePushMessage createMessage(Item item);

    SimplePushMessage getNextMessage();

    boolean hasMessage();

    SimplePushMessage getCurrentMessage();

    void onMessage(SimplePushMessage message);

    boolean hasMessageFor(Item item);
}
