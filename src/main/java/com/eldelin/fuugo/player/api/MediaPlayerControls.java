/*
 * Plays videos in a VideoPlayerView that is created with the fragment's view and released with it.
 * play stores the video as current and, while no view exists, keeps it as pending until
 * onCreateView starts it. Once a stream is prepared it starts, and a PlaybackListener activity is
 * told. On completion the next video in the playlist follows, and seeks go through the listener
 * when one is present.
 */
package com.eldelin.fuugo.player.api;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldelin.fuugo.coremobile.ui.VideoPlayerView;
import com.eldelin.fuugo.player.model.Video;

/**
 * The local player: plays a video's stream with MediaPlayer, tells a PlaybackListener host when
 * playback starts and asks it before seeking, and goes on with the next video of the playlist.
 */
public class MediaPlayerControls extends PlaylistFragment {
    private VideoPlayerView videoView;
    /**
     * Set only while there is no view, and cleared as soon as play reaches a view.
     */
    private Video pendingVideo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new VideoPlayerView(getActivity());
        videoView.setOnPreparedListener(new VideoPlayerView.PrepareListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                // The host is told about currentVideo as it stands at preparation, which is the
                // video most recently passed to play.
                if (getActivity() instanceof PlaybackListener) {
                    ((PlaybackListener) getActivity()).onPlaybackStarted(currentVideo);
                }
            }

            @Override
            public void onPrepareTimeout() {
                videoView.stopPlayback();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Only advances when the current video is in the list and is not the last one:
                // with three videos, completing index 2 stops, and an unlisted current video gives
                // -1 and also stops.
                int index = videos.indexOf(currentVideo);
                if (index >= 0 && index < videos.size() - 1) {
                    play(videos.get(index + 1));
                }
            }
        });
        // Starts a video requested before the view existed, once the listeners are set.
        if (pendingVideo != null) {
            play(pendingVideo);
        }
        return videoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After release the field is nulled, so a later play waits as pending, seekTo does nothing
        // and getProgress returns 0.
        videoView.releasePlayer();
        videoView = null;
    }

    /** Plays the video's stream; before the view exists the video waits for it. */
    @Override
    public void play(Video video) {
        // Set even when playback is deferred, so onItemChanged already treats this video as
        // current.
        currentVideo = video;
        if (videoView == null) {
            pendingVideo = video;
            return;
        }
        pendingVideo = null;
        videoView.setVideoURI(Uri.parse(video.getQualityUrl().url));
    }

    @Override
    public void seekTo(final int position) {
        if (videoView == null) {
            return;
        }
        // The host may run the callback later or never. The callback checks the view again because
        // the view may have been destroyed in between.
        if (getActivity() instanceof PlaybackListener) {
            ((PlaybackListener) getActivity()).onSeekRequested(new PlaybackListener.SeekCallback() {
                @Override
                public void proceed() {
                    if (videoView != null) {
                        videoView.seekTo(position);
                    }
                }
            }, position);
        } else {
            videoView.seekTo(position);
        }
    }

    @Override
    public int getProgress() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }
}
