package com.eldelin.fuugo.coremobile.ui.player;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * The activity hosting a CastPlayerFragment must implement this, or onAttach throws
 * ClassCastException.
 */
@Deprecated
public interface PlayerFragmentCallback {

    void notifyPlaybackError(Video video, int statusCode, String statusMessage);

    void playAfterVerification(AuthorizationResult result, Video video, long position);

    /**
     * CastPlayerFragment plays at once on SUBSCRIBED or FREE and otherwise hands the result to
     * playAfterVerification.
     */
    void authorizePlayback(Video video, AuthorizationCallback authorizationCallback);

    void handleError(Resource error);

    void onVideoChanged(Video item);

    void onVideoStarted(Video item);

    void onVideoFinished(Video item);

    void showToast(String text);

    void showDialog(String text);

    void showSnackbar(String text);

    void setControlsEnabled(boolean enabled);

    /**
     * Supplies the start position when media is loaded on the cast device.
     */
    int getVideoPosition(Video video);

    /**
     * What to do when an {@link Item} has been selected.
     *
     * @param item the {@link Item} that was selected
     */
    void onMediaItemSelected(Item item);

    /**
     * Shows the controls.
     */
    void showControls();

    /**
     * Hides the controls.
     */
    void hideControls();

    void onEpgButtonClick();

}
