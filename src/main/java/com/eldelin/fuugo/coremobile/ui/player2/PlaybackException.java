/*
 * Checked exception that carries only a message about a playback failure.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

public final class PlaybackException extends Exception {
    public PlaybackException(String message) {
        super(message);
    }
}
