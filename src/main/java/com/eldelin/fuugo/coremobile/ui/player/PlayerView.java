package com.eldelin.fuugo.coremobile.ui.player;

import android.support.v4.app.Fragment;

import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.Video;

import java.util.Vector;

/**
 * Provides a generic interface that offers access to a set of basic player capabilities that any class
 * using a player should provide.
 */
@Deprecated
public interface PlayerView {

    /**
     * Starts playback of the {@link Video} with the given ID if it is contained in the current
     * list of videos; otherwise no action is performed.
     *
     * @param videoId the ID of the {@link Video} to be started
     */
    void requestPlayback(int videoId);


    /**
     * Instructs the {@link PlayerView} implementation to update its internal data model and adjust
     * layout elements accordingly.
     *
     * @param video  the currently active {@link Video}
     * @param videos the videos assigned to the current {@link Section}
     */
    void updateViews(Video video, Vector<Video> videos);


    /**
     * Re-starts playback of the given {@link Video} at the desired playhead position.
     *
     * @param video    the {@link Video} to be played
     * @param position the position to start from
     */
    void restartPlayer(Video video, long position);


    /**
     * Stops playback of the currently active {@link Video}.
     */
    void stopPlayback();


    /**
     * Gets the position (playhead) of the underlying player of this fragment.
     *
     * @return the playback's playhead position
     */
    int getPlaybackPosition();


    /**
     * Gets the current section being played.
     *
     * @return the Section object
     */
    Section getMediaSection();


    /**
     * @return true if the player is currently buffering
     */
    boolean isBuffering();


    /**
     * Tells the player whether the current media may be seeked; CastPlayerFragment ignores it.
     */
    void setSeekable(final boolean seekable);


    /**
     * Sets the listener responsible for starting and stopping an asset.
     */
    void setPlayerListener(MediaResolver playerListener);


    /**
     * Makes the playable entity available to a player instance.
     *
     * @param channelSection the section which is tuned in to
     * @param video          the video to play
     * @param videos         the videos of the currently active collection
     */
    void startWhenReady(Section channelSection, Video video, Vector<Video> videos);


    /**
     * Gets the fragment instance.
     *
     * @return the fragment
     */
    Fragment asFragment();


    /**
     * Makes the given videos available to a player instance.
     *
     * @param videos the videos to be played
     */
    void setPlaylist(Vector<Video> videos);


    /**
     * Stores the settings bound to the {@link PlayerView}.
     */
    void setPlayerSettings(PlayerSettings settings);


    /**
     * Stores the options bound to the {@link PlayerView}.
     */
    void setPlayerOptions(PlayerOptions options);


    /**
     * Advises the player when loading happens.
     */
    void setLoading(boolean loading);


    /**
     * Notifies the player that playback has begun; onPlaybackEnd is its counterpart.
     */
    void onPlaybackStart();


    /**
     * Deactivates the player.
     */
    void deactivate();


    /**
     * Activates the player.
     */
    void activate();


    /**
     * Notifies the player that its controls have become visible.
     */
    void onControlsShown();


    /**
     * Notifies the player that its controls have been hidden.
     */
    void onControlsHidden();


    /**
     * Notifies the player that playback of the current media has ended.
     */
    void onPlaybackEnd();


    /**
     * Called when the Epg button is pressed; CastPlayerFragment leaves it empty.
     */
    void onEpgButtonClick();
}
