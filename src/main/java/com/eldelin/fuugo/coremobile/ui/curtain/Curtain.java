package com.eldelin.fuugo.coremobile.ui.curtain;

import android.view.View;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * One tab of the player's curtain panel. A full-screen curtain has a view shown in the curtain's
 * flipper; it is shown and hidden as its tab is chosen or the controls hide, and it follows the
 * playing video and its item.
 */
public interface Curtain {
    /** A curtain is, unless it says otherwise, its own full-screen view that covers no other. */
    default View getView() {
        return (View) this;
    }

    default boolean isFullscreen() {
        return true;
    }

    default boolean isOverlay() {
        return false;
    }

    default void onSelected() {
    }

    void onShow();

    void onHide();

    void setCurtainEventListener(CurtainEventListener curtainEventListener);

    void setMediaItem(Item item);

    void setVideo(Video video);

    void onDestroy();
}
