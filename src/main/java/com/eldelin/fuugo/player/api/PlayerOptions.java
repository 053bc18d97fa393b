package com.eldelin.fuugo.player.api;

/**
 * Which kind of player an activity wants.
 */
public abstract class PlayerOptions {

    /** The given player when it is already of the wanted kind (or null), else a new one. */
    public abstract PlayerControls wrapControls(PlayerControls current);
}
