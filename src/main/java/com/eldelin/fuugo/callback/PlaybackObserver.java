/*
 * Contract for a playback tracker: it is told when playback starts, registers ItemObserver
 * listeners, sets, tests and clears one property value per Item, and reports whether it is active.
 */
package com.eldelin.fuugo.callback;

import com.eldelin.fuugo.model.items.Item;

public interface PlaybackObserver {
    void onStarted();
    void addListener(ItemObserver observer);
    void setProperty(Item source, Object value);
    boolean hasProperty(Item source);
    void removeListener(ItemObserver observer);
    void clearProperty(Item source);
    boolean isActive();
}
