/*
 * Callbacks for moving through a playlist and reporting items loaded, selected, cleared or in
 * error, plus an index lookup.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import com.eldelin.fuugo.player.model.Video;

public interface PlaylistListener {
    void playNextItem();
    void onItemLoaded(Video video);
    void onItemCleared(Video video);
    void onItemSelected(Video video);
    void onError(Video video, int entryIndex, String message);
    void onPlaylistLoaded();

    int indexOf(Video video);
}
