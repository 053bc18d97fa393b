package com.eldelin.fuugo.coremobile;

import com.eldelin.fuugo.player.model.Video;

/**
 * Moves the item list focus to the position found for the given video.
 */
final class PlayerActivity2$5 implements Runnable {
    final PlayerActivity2 activity;
    final Video video;

    PlayerActivity2$5(PlayerActivity2 activity, Video video) {
        this.activity = activity;
        this.video = video;
    }

    @Override
    public final void run() {
        activity.itemList.setFocusToIndex(PlayerActivity2.findVideoPosition(activity, video));
    }
}
