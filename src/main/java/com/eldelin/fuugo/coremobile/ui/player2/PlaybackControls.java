/*
 * Calls to query, prepare, mute and release a player and read its current item.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import com.eldelin.fuugo.player.model.Video;

public interface PlaybackControls {
    boolean isActive();

    int getIndex();

    Video getCurrentItem();

    void release();

    void setMuted(boolean mute);

    void prepare();
}
