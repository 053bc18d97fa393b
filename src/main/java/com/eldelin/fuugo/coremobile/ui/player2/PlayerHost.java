/*
 * Callbacks a player host gets about loaded, selected, changed and cleared videos, loading,
 * seeking and playback state. It also offers queries for duration, current time and fullscreen, a
 * pause request and its fragment.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import android.support.v4.app.Fragment;

import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.Video;

import java.util.Vector;

public interface PlayerHost {

    /**
     * Deprecated; onVideosLoaded also takes the media resolver.
     */
    @Deprecated
    void setVideos(Vector<Video> videos);

    void onVideosLoaded(MediaResolver resolver, Vector<Video> videos);
    void onVideoSelected(Video video);
    void onVideoChanged(Video video);
    void onLoadingChanged(boolean loading);

    void onVideoCleared(Video video);

    void onSeekStarted();
    void onSeekCompleted(int position);
    void onPlaying();
    void onPaused();
    void onStopped();
    void onLoading();
    void onBuffering();

    int getDuration();
    int getCurrentTime();

    void onFullscreenToggled(boolean isFullscreen);
    boolean isFullscreen();

    void pausePlayback();
    Fragment asFragment();
}
