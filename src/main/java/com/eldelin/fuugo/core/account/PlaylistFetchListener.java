/*
 * Handles the playlist fetch reply for a PlaylistLoader: parsed items are copied into
 * loader.playlist, nested playlists are flattened into their children and handed to loader.queue,
 * then loader.listener is told whether the fetch worked.
 */
package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.utils.http.HttpResponse;

final class PlaylistFetchListener implements HttpResponse.RequestListener {

    final PlaylistLoader loader;

    PlaylistFetchListener(final PlaylistLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onFinished(final HttpResponse response, final boolean success) {
        if (success) {
            for (Item item : MediaItemFactory.parse(response.body).items) {
                // Only the children of a playlist item are copied; the container itself is sorted
                // after that copy and passed to the queue's clearProperty.
                if (item.getItemType() == Item.ItemType.PLAYLIST) {
                    ItemContainer container = (ItemContainer) item;
                    for (Item child : container.getItems()) {
                        loader.playlist.addItem(child);
                    }
                    container.sort();
                    loader.queue.clearProperty(container);
                } else {
                    loader.playlist.addItem(item);
                }
            }
            // Success is reported only while the queue is active, but a failure is reported
            // whenever a listener exists.
            if (loader.queue.isActive() && loader.listener != null) {
                loader.listener.onItemChanged(loader.listener, loader.playlist, true);
            }
        } else {
            new StringBuilder("onFinished() - FAILED: ").append(response.errorMessage);
            if (loader.listener != null) {
                loader.listener.onItemChanged(loader.listener, loader.playlist, false);
            }
        }
    }
}
