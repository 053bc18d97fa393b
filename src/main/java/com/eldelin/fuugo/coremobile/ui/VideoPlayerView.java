/*
 * Wraps a MediaPlayer behind a SurfaceView, so one URI at a time is prepared asynchronously under
 * a time-out and shown on the view's surface. setVideoURI or openVideo builds a fresh player and
 * copies the stored listeners and volume onto it. onPrepared then marks it ready, applies any
 * pending seek and reports the duration and readiness. The prepared flag gates every playback
 * call, so start, pause, seekTo and the getters do nothing or return defaults until then. Surface
 * callbacks attach or detach the display apart from the player's lifecycle, and onMeasure fits the
 * view to the video's proportions.
 */
package com.eldelin.fuugo.coremobile.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A video view over {@link MediaPlayer}: it prepares the set URI asynchronously, reports prepare
 * time-outs and the duration, keeps the video's aspect ratio and passes touches to a gesture
 * listener. The listeners are the player's own; the view adds none of its own policy.
 */
public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {
    /**
     * In milliseconds, as postDelayed takes them: prepareAsync gets thirty seconds to reach
     * onPrepared before the time-out runnable resets the player.
     */
    private static final long PREPARE_TIMEOUT = 30000L;

    /** Told the duration of the prepared stream. */
    public interface DurationListener {
        void onDurationChanged(long duration);
    }

    /** Told when the stream is prepared, or when preparing took too long. */
    public interface PrepareListener {
        void onPrepared(MediaPlayer mediaPlayer);

        void onPrepareTimeout();
    }

    /**
     * Created with the view, so the time-out runs on the Looper of the thread that built it.
     */
    public final Handler handler = new Handler();
    private MediaPlayer mediaPlayer = null;
    private SurfaceHolder surfaceHolder = null;
    private Uri uri = null;
    /**
     * True only between onPrepared and the next resetPlayer; MediaPlayer calls that need a
     * prepared player are guarded by it.
     */
    private boolean prepared = false;
    /**
     * A position in milliseconds to seek to once prepared. Zero means none, so seeking to 0 before
     * preparation is the same as not seeking.
     */
    private int seekWhenPrepared = 0;
    /**
     * Kept outside the player so that each new player from openVideo starts at the last volume
     * set.
     */
    private float volume = 1f;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private GestureDetector gestureDetector = null;
    private DurationListener durationListener = null;
    private PrepareListener prepareListener = null;
    /**
     * Stored so openVideo can copy them onto every new player; each setter also forwards to a live
     * player.
     */
    private MediaPlayer.OnInfoListener infoListener = null;
    private MediaPlayer.OnCompletionListener completionListener = null;
    private MediaPlayer.OnErrorListener errorListener = null;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = null;

    private final Runnable prepareTimeout = new Runnable() {
        @Override
        public void run() {
            if (!prepared && mediaPlayer != null) {
                // Resets with clearTargetState, so a pending seek is dropped before the listener
                // hears of the time-out.
                resetPlayer(true);
                if (prepareListener != null) {
                    prepareListener.onPrepareTimeout();
                }
            }
        }
    };

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Replaces any earlier detector; until this is called, touches go straight to the SurfaceView.
     */
    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = new GestureDetector(getContext(), listener);
    }

    public void setEventListener(DurationListener listener) {
        durationListener = listener;
    }

    public void setOnPreparedListener(PrepareListener listener) {
        prepareListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        if (mediaPlayer != null) mediaPlayer.setOnInfoListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
        if (mediaPlayer != null) mediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
        if (mediaPlayer != null) mediaPlayer.setOnErrorListener(listener);
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
        if (mediaPlayer != null) mediaPlayer.setOnSeekCompleteListener(listener);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new URI starts from the beginning, so a seek requested for the previous one is
        // dropped.
        seekWhenPrepared = 0;
        openVideo();
    }

    /**
     * Opens the set URI in a new MediaPlayer; the previous player is released first. The prepare
     * listener starts playback.
     */
    public void openVideo() {
        if (uri == null) {
            return;
        }
        // Passing false keeps seekWhenPrepared. For example, seekTo(5000) while unprepared, then
        // openVideo, ends with onPrepared seeking to 5000.
        resetPlayer(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // Set before prepareAsync, so errors during preparation already reach the stored error
        // listener.
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(volume, volume);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // The timer starts only if every call above returned normally; a throw goes to
            // onOpenFailed instead and no timer is posted.
            handler.postDelayed(prepareTimeout, PREPARE_TIMEOUT);
        } catch (IOException e) {
            onOpenFailed();
        } catch (IllegalArgumentException e) {
            onOpenFailed();
        } catch (IllegalStateException e) {
            onOpenFailed();
        }
    }

    private void onOpenFailed() {
        // Read before resetPlayer clears the field, so the error listener gets the released
        // player, with what MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO.
        MediaPlayer failed = mediaPlayer;
        resetPlayer(true);
        if (errorListener != null) {
            errorListener.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Releases the MediaPlayer but keeps the URI, so openVideo can open it again. With
     * clearTargetState a pending seek is dropped too.
     */
    public void resetPlayer(boolean clearTargetState) {
        // Cancelled first so the time-out cannot fire against a released or replacement player.
        handler.removeCallbacks(prepareTimeout);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (clearTargetState) {
            seekWhenPrepared = 0;
        }
    }

    /** Releases the MediaPlayer and forgets the URI. */
    public void releasePlayer() {
        resetPlayer(true);
        uri = null;
    }

    public void stopPlayback() {
        // stop is called only on a prepared player; either way the player is then released and any
        // pending seek dropped.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        resetPlayer(true);
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Before preparation the position is only remembered, and a later seekTo overwrites it;
     * onPrepared applies the last one.
     */
    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Returns -1 before preparation, which sets an unknown duration apart from the 0 that
        // getCurrentPosition returns.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Sets the volume in percent. */
    public void setVolume(int percent) {
        // For example 50 gives 0.5f and 100 gives 1.0f, applied to both channels.
        volume = percent / 100f;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The pending seek is applied before the listeners run, so playback started by the prepare
        // listener begins there; the duration listener hears first.
        handler.removeCallbacks(prepareTimeout);
        prepared = true;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        if (seekWhenPrepared != 0) {
            mp.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
        }
        if (durationListener != null) {
            durationListener.onDurationChanged(mp.getDuration());
        }
        if (prepareListener != null) {
            prepareListener.onPrepared(mp);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The size can change after preparation; requestLayout reruns onMeasure with the new
        // proportions.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only under an UNSPECIFIED spec and otherwise the
        // offered size. The side that would overflow then shrinks: video 1920x1080 in 1000x1000
        // gives 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // GestureDetector returns onDown's result for ACTION_DOWN, so with the listener from
        // GestureListeners, whose onDown returns true, the detector takes the whole gesture.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored so openVideo can attach a surface that existed before the player.
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is detached but kept; surfaceCreated attaches the next surface.
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
