package com.eldelin.fuugo.player.api;

import android.support.v4.app.Fragment;

import com.eldelin.fuugo.player.model.Video;

import java.util.Vector;

/**
 * What the local and the remote player share: the fragment is the player, it keeps the playlist
 * and the current video, takes over a changed video, and leaves the back key to the activity.
 */
public abstract class PlaylistFragment extends Fragment implements PlayerControls {
    protected Vector<Video> videos = new Vector<Video>();
    protected Video currentVideo = null;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void loadVideos(Vector<Video> videos) {
        this.videos = videos;
    }

    @Override
    public void onItemChanged(Video video) {
        if (video != null && (currentVideo == null || currentVideo.getId() != video.getId())) {
            play(video);
        }
    }

    /** Back is not consumed: it leaves the player. */
    @Override
    public boolean handleBack() {
        return false;
    }
}
