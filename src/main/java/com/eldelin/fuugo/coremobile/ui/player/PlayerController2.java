package com.eldelin.fuugo.coremobile.ui.player;

import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * Control surface of a player: transport, progress display, the item list and text overlays.
 * getPosition returns int, while playVideoAt and queueVideoAt take long positions.
 */
@Deprecated
public interface PlayerController2 {

    /**
     * Starts the player.
     */
    void play();

    /**
     * Pauses the player.
     */
    void pause();

    /**
     * Stops the player.
     */
    void stop();

    /**
     * @return true, if the player is playing, false otherwise
     */
    boolean isPlaying();

    /**
     * @return the current position of the player
     */
    int getPosition();

    /**
     * Sets the progress displayed with the player.
     *
     * @param position the current position of the player
     * @param duration the total duration of the player
     */
    void setProgress(int position, int duration);

    /**
     * Plays the passed {@link Video} at the specified position.
     *
     * @param video    the {@link Video} to be played
     * @param position the position to start from
     */
    void playVideoAt(Video video, long position);

    /**
     * Appends the passed {@link Video} at the specified position.
     *
     * @param video    the {@link Video} to be queued
     * @param position the position to start from
     */
    void queueVideoAt(Video video, long position);

    /**
     * Adds the given {@link Item} to the player.
     */
    void addMediaItem(Item mediaItem);

    /**
     * Makes the given {@link Item} the current entity of the player.
     */
    void setMediaItem(Item mediaItem);

    /**
     * Removes the given {@link Item} from the player.
     */
    void removeMediaItem(Item mediaItem);

    /**
     * Shows the subtitle on top of the actual content.
     *
     * @param text the text to be shown as subtitle
     */
    void showSubtitle(String text);

    /**
     * Shows the notice on top of the actual content.
     *
     * @param text the text to be shown as notice
     */
    void showNotice(String text);

    /**
     * Shows the message on top of the actual content.
     *
     * @param text the text to be shown as message
     */
    void showMessage(String text);

    /**
     * Shows the error on top of the actual content.
     *
     * @param error the {@link Resource} carrying the information to be shown
     */
    void showError(Resource error);

    /**
     * Called when the Epg button is pressed. PlayerView and PlayerFragmentCallback declare the
     * same method.
     */
    void onEpgButtonClick();
}
