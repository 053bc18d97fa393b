package com.eldelin.fuugo.player.api.cast;

import android.net.Uri;

import com.eldelin.fuugo.player.model.Video;

/**
 * The activity that plays on a cast receiver: where playback runs (here or on the receiver), the
 * receiver's state and position, and loading or stopping a stream there.
 */
public interface ChromeCaster {

    enum CastMode {
        LOCAL, REMOTE
    }

    /** The receiver's playback states as getCastState reports them. */
    final class CastState {
        public static final int IDLE = 1;
        /** A connected receiver with nothing loaded reports IDLE: it is ready to take a stream. */
        public static final int CONNECTED = IDLE;
        public static final int PLAYING = 2;
        public static final int PAUSED = 3;
        public static final int BUFFERING = 4;

        private CastState() {
        }
    }

    CastMode getCastMode();

    int getCastState();

    /** Loads the resolved stream of the video on the receiver, from the given position. */
    void onReadyForRemotePlayback(Video video, Uri uri, int position, long seekOffset);

    void stopRemotePlayback();

    int getCurrentPosition();

    int getPosition();

    int getDuration();
}
