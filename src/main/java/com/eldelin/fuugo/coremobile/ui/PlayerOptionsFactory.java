package com.eldelin.fuugo.coremobile.ui;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.api.MediaPlayerControls;
import com.eldelin.fuugo.player.api.PlayerControls;
import com.eldelin.fuugo.player.api.PlayerOptions;

/**
 * The player options for local playback of an item.
 */
public final class PlayerOptionsFactory {
    private PlayerOptionsFactory() {
    }

    /** Options for the local MediaPlayer player; null (no player) without an item. */
    public static PlayerOptions create(Item item) {
        if (item == null) {
            return null;
        }
        return new PlayerOptions() {
            @Override
            public PlayerControls wrapControls(PlayerControls current) {
                return current instanceof MediaPlayerControls ? current : new MediaPlayerControls();
            }
        };
    }
}
