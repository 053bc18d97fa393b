package com.eldelin.fuugo.player.api.cast;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldelin.fuugo.player.api.PlayerControls;
import com.eldelin.fuugo.player.api.PlayerOptions;
import com.eldelin.fuugo.player.model.Video;

import java.util.Vector;

/**
 * The remote player: hands each video to the ChromeCaster activity, which plays it on the cast
 * receiver, and reports the receiver's position. Its own view stays empty.
 */
public class CastPlayer extends Fragment implements PlayerControls {

    /** Options for playing on the cast receiver. */
    public static final class RemotePlayerOptions extends PlayerOptions {
        @Override
        public PlayerControls wrapControls(PlayerControls current) {
            return current instanceof CastPlayer ? current : new CastPlayer();
        }
    }

    private Vector<Video> videos = new Vector<Video>();
    private Video currentVideo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void loadVideos2(Vector<Video> videos) {
        this.videos = videos;
    }

    @Override
    public void play3(Video video) {
        load(video, 0);
    }

    @Override
    public void onItemChanged(Video video) {
        if (video != null && (currentVideo == null || currentVideo.getId() != video.getId())) {
            play3(video);
        }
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

    @Override
    public boolean handleBack() {
        return false;
    }

    private void load(Video video, int position) {
        currentVideo = video;
        if (getActivity() instanceof ChromeCaster) {
            ((ChromeCaster) getActivity()).onReadyForRemotePlayback(video, Uri.parse(video.getQualityUrl().url), position, 0L);
        }
    }
}
