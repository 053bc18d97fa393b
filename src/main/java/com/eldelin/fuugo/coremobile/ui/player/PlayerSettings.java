package com.eldelin.fuugo.coremobile.ui.player;

import com.eldelin.fuugo.core.utils.PlayerConfig;

/**
 * Used for transport of settings to a {@link PlayerView}.
 */
@Deprecated
public final class PlayerSettings {
    /**
     * Has no default and stays null until set.
     */
    public PlayerConfig config;
    // player's settings
    public boolean autoStart = false;
    public boolean controlsVisible = true;
}
