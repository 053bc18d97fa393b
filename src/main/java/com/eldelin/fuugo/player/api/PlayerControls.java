package com.eldelin.fuugo.player.api;

import android.support.v4.app.Fragment;

import com.eldelin.fuugo.player.model.Video;

import java.util.Vector;

/**
 * A player as its activity drives it: the fragment that shows it, the playlist, playing, seeking
 * and its progress, and a first chance to consume the back key.
 */
public interface PlayerControls {
    Fragment getFragment();

    /** Sets the playlist; at the end of a video the player goes on with the next one. */
    void loadVideos(Vector<Video> videos);

    void play(Video video);

    /** The activity's current video changed: the player takes it over unless it plays it already. */
    void onItemChanged(Video video);

    void seekTo(int position);

    /** The playback position in ms. */
    int getProgress();

    /** True when the player consumed the back key. */
    boolean handleBack();
}
