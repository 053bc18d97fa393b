/*
 * Fills an ItemContainer with items fetched over HTTP and reports progress to one ItemObserver.
 * clearProperty with a container stores it as playlist and requests the account's items, whose
 * reply PlaylistFetchListener copies in. Changes from the BackgroundLoader queue are relayed to
 * the observer as the whole playlist. isActive means no playlist has been set yet.
 */
package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.utils.http.HttpRequest;

public final class PlaylistLoader implements PlaybackObserver {

    final PlaybackObserver queue = new BackgroundLoader();
    ItemObserver listener;
    ItemContainer playlist;
    private final AuthManager authManager;
    private final String baseUrl;

    public PlaylistLoader(final AuthManager authManager, final String baseUrl) {
        this.authManager = authManager;
        this.baseUrl = baseUrl;
        // Relays queue changes as the whole playlist with valid true, ignoring which item changed
        // and its valid flag.
        this.queue.addListener(new ItemObserver() {
            @Override
            public void onItemChanged(final ItemObserver observer, final Item item, final boolean valid) {
                if (queue.isActive() && listener != null) {
                    listener.onItemChanged(listener, playlist, true);
                }
            }
        });
    }

    @Override
    public void addListener(final ItemObserver observer) {
        // Holds a single listener, so a new one replaces the old.
        listener = observer;
    }

    @Override
    public void removeListener(final ItemObserver observer) {
        if (listener == observer) {
            listener = null;
        }
    }

    @Override
    public boolean hasProperty(final Item item) {
        // Ignores item; true only before a playlist was assigned.
        return isActive();
    }

    @Override
    public void clearProperty(final Item item) {
        if (item instanceof ItemContainer) {
            playlist = (ItemContainer) item;

            // Needs authManager.provider to be set; authentication_id is filled from the
            // provider's getDeviceId.
            HttpRequest request = new HttpRequest(baseUrl);
            request.addParameter("type", "get");
            request.addParameter("authentication_id", authManager.provider.getDeviceId());
            request.addParameter("include", "playlist");
            request.execute(new PlaylistFetchListener(this));
        }
    }

    @Override
    public void setProperty(final Item item, final Object value) {
        // does nothing
    }

    @Override
    public void onStarted() {
        // Starting playback detaches the observer, so later replies and queue changes are not
        // reported.
        listener = null;
    }

    @Override
    public boolean isActive() {
        return playlist == null;
    }
}
