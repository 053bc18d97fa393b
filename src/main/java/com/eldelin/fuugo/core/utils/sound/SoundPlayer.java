/*
 * Plays a single sound file from the app's assets through a MediaPlayer. PlayTask opens the asset
 * in the background, prepares asynchronously and starts playback once prepared. On completion, or
 * on any setup error, it releases the player and notifies the optional listener. The player is
 * created once in the constructor and released after one playback, so each SoundPlayer plays once.
 */
package com.eldelin.fuugo.core.utils.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;

/**
 * Plays a sound file from the app's assets.
 */
public final class SoundPlayer {

    public interface PlaybackListener {

        void onFinished();

    }

    Context context;
    MediaPlayer player;
    String assetPath;

    public SoundPlayer(Context context, String assetPath) {
        this.assetPath = assetPath;
        // Asset paths are relative to the assets root, so "/sounds/a.ogg" becomes "sounds/a.ogg";
        // only one leading slash is removed.
        if (this.assetPath.startsWith("/")) {
            this.assetPath = this.assetPath.substring(1);
        }
        this.context = context;
        this.player = new MediaPlayer();
    }

    public final class PlayTask extends AsyncTask<PlaybackListener, Void, Void> {
        @Override
        protected final Void doInBackground(final PlaybackListener... params) {
            // Only the first listener passed to execute is used, and it may be null; execute must
            // still get at least one argument, because an empty array makes params[0] throw.
            final PlaybackListener listener = params[0];
            try {
                AssetFileDescriptor fd = context.getAssets().openFd(assetPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
                // setDataSource has already taken the descriptor, so the asset handle is closed
                // here rather than after playback.
                fd.close();

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer mp) {
                        player.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.release();
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }); // setOnCompletionListener

                player.setVolume(3, 3);
                // Returns at once; playback starts later in the prepared callback.
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure ends the same way as completion: the player is released and the
                // listener is called once.
                player.release();
                if (listener != null) {
                    listener.onFinished();
                }
            }
            return null;
        } // doInBackground
    } // PlayTask

}
