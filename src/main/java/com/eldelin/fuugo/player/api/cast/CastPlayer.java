package com.eldelin.fuugo.player.api.cast;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldelin.fuugo.player.api.PlayerControls;
import com.eldelin.fuugo.player.api.PlayerOptions;
import com.eldelin.fuugo.player.api.PlaylistFragment;
import com.eldelin.fuugo.player.model.Video;

/**
 * The remote player: hands each video to the ChromeCaster activity, which plays it on the cast
 * receiver, and reports the receiver's position. Its own view stays empty.
 */
public class CastPlayer extends PlaylistFragment {

    /** Options for playing on the cast receiver. */
    public static final class RemotePlayerOptions extends PlayerOptions {
        @Override
        public PlayerControls wrapControls(PlayerControls current) {
            return current instanceof CastPlayer ? current : new CastPlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void play(Video video) {
        load(video, 0);
    }

    /** Loads the current video again on the receiver, from the position. */
    @Override
    public void seekTo(int position) {
        if (currentVideo != null) {
            load(currentVideo, position);
        }
    }

    @Override
    public int getProgress() {
        return getActivity() instanceof ChromeCaster ? ((ChromeCaster) getActivity()).getCurrentPosition() : 0;
    }

    /** Only a video handed to the receiver becomes current, so a player not yet attached plays it on the next item change. */
    private void load(Video video, int position) {
        if (getActivity() instanceof ChromeCaster) {
            currentVideo = video;
            ((ChromeCaster) getActivity()).onReadyForRemotePlayback(video, Uri.parse(video.getQualityUrl().url), position, 0L);
        }
    }
}
