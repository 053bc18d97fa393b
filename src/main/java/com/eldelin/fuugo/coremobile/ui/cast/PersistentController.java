/*
 * Shows a cast mini-controller bar with artwork, title, subtitle, a play/pause button, a loading
 * spinner and an embedded player seek bar, all driven from outside through the IMiniController
 * methods. The constructor inflates the layout, binds the views and sends clicks on the button and
 * on the main container to the registered listener, turning cast exceptions into onFailed calls
 * with message resources. setStreamType should be called before setPlaybackStatus, because the
 * stream type decides between the pause and stop icons. setIcon(Uri) loads artwork on a background
 * thread and hands it back to the UI thread, where only the newest request is applied, while
 * setMediaInfo shows or hides the seek bar.
 */
package com.eldelin.fuugo.coremobile.ui.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.player2.PlaybackControls;
import com.eldelin.fuugo.coremobile.ui.player2.PlayerController;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.Video;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.utils.LogUtils;
import com.google.sample.castcompanionlibrary.widgets.IMiniController;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.io.InputStream;
import java.net.URL;

public class PersistentController extends RelativeLayout implements IMiniController {
    private Uri mIconUri;
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView subTitleView;
    protected ImageView playPauseView;
    protected ProgressBar loadingView;
    private View bigContainer;
    private Drawable pauseIcon;
    private Drawable playIcon;
    private Drawable stopIcon;
    /**
     * Public, so callers can also assign it directly; both click handlers do nothing while it is
     * null.
     */
    public MiniController.OnMiniControllerChangedListener listener;
    /**
     * Defaults to buffered, so until setStreamType is called the playing state shows the pause
     * icon and an idle state hides the button.
     */
    private int streamType = MediaInfo.STREAM_TYPE_BUFFERED;

    public PersistentController(Context context) {
        // Delegates to the attribute constructor so the layout, icons and click listeners are set up.
        this(context, null);
    }

    /**
     * The three icons are loaded once here and reused by setPlaybackStatus; bindViews must run
     * after inflation because it looks the child views up in the inflated layout.
     */
    public PersistentController(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.persistent_controller, this);
        this.pauseIcon = this.getResources().getDrawable(R.drawable.ic_mini_controller_pause);
        this.playIcon = this.getResources().getDrawable(R.drawable.ic_mini_controller_play);
        this.stopIcon = this.getResources().getDrawable(R.drawable.ic_mini_controller_stop);
        this.bindViews();
        // Only the button and the container are null-checked; the other bound views are used
        // without checks, so the layout must provide them.
        if (this.playPauseView != null) {
            this.playPauseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View source) {
                    if (PersistentController.this.listener != null) {
                        // The spinner is shown before the listener is called and stays up until a
                        // later setPlaybackStatus hides it, since a failure here is only reported
                        // through onFailed.
                        PersistentController.this.setLoadingVisibility(true);
                        try {
                            PersistentController.this.listener.onPlayPauseClicked(source);
                        } catch (CastException e) {
                            // Each cast exception maps to its own message resource; the -1 passed
                            // as second argument is the same in all three cases.
                            PersistentController.this.listener.onFailed(R.string.failed_perform_action, -1);
                        } catch (TransientNetworkDisconnectionException e) {
                            PersistentController.this.listener.onFailed(R.string.failed_no_connection_trans, -1);
                        } catch (NoConnectionException e) {
                            PersistentController.this.listener.onFailed(R.string.failed_no_connection, -1);
                        }
                    }
                }
            });
        }

        if (this.bigContainer != null) {
            this.bigContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PersistentController.this.listener != null) {
                        // Opening the target screen hides the spinner first; the icon view's
                        // context is passed to launch from, and any exception is reported as a
                        // generic failed action.
                        PersistentController.this.setLoadingVisibility(false);
                        try {
                            PersistentController.this.listener.onTargetActivityInvoked(PersistentController.this.iconView.getContext());
                        } catch (Exception e) {
                            PersistentController.this.listener.onFailed(R.string.failed_perform_action, -1);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setOnMiniControllerChangedListener(MiniController.OnMiniControllerChangedListener listener) {
        // A null listener is ignored, so the current listener can't be cleared through this
        // method.
        if (listener != null) {
            new StringBuilder().append("setOnMiniControllerChangedListener() - ").append(listener);
            this.listener = listener;
        }
    }

    @Override
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public final void setIcon(final Bitmap bm) {
        iconView.setImageBitmap(bm);
    }

    @Override
    public void setIcon(Uri uri) {
        // Repeated calls with an equal URI start no new download; a different URI replaces
        // mIconUri at once, before its image arrives.
        if (mIconUri == null || !mIconUri.equals(uri)) {
            mIconUri = uri;
            (new Thread(new Runnable() {
                Bitmap bitmap = null;

                @Override
                public final void run() {
                    try {
                        // Runs off the UI thread; the stream is closed in the finally block even
                        // when decoding throws, and any failure, including a bad URL, falls back
                        // to the bundled placeholder artwork.
                        InputStream in = (new URL(uri.toString())).openStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        LogUtils.LOGE("PersistentController", "setIcon(): Failed to load the image with url: "
                                + uri + ", using " + "the default one", e);
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_album_art);
                    }

                    // Posting to the icon view moves the result back to the UI thread, where views
                    // may be touched.
                    iconView.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Reference comparison with the newest requested URI drops stale
                            // results: after setIcon(A) then setIcon(B), a slower download of A
                            // finishes while mIconUri points at B and is discarded.
                            if (mIconUri == uri) {
                                setIcon(bitmap);
                            }
                        }
                    });
                }
            })).start();
        }
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    @Override
    public void setPlaybackStatus(int state, int idleReason) {
        // Example: a live stream reported idle with reason canceled shows the play icon, a
        // buffered stream that goes idle hides the button entirely, and playing shows pause for
        // buffered and stop for live.
        switch(state) {
            case MediaStatus.PLAYER_STATE_BUFFERING:
                // INVISIBLE keeps the button's space in the layout while the spinner is showing.
                playPauseView.setVisibility(View.INVISIBLE);
                setLoadingVisibility(true);
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                switch(streamType) {
                    case MediaInfo.STREAM_TYPE_BUFFERED:
                        playPauseView.setVisibility(View.INVISIBLE);
                        setLoadingVisibility(false);
                        break;
                    case MediaInfo.STREAM_TYPE_LIVE:
                        if (idleReason == MediaStatus.IDLE_REASON_CANCELED) {
                            playPauseView.setVisibility(View.VISIBLE);
                            playPauseView.setImageDrawable(playIcon);
                            setLoadingVisibility(false);
                        } else {
                            playPauseView.setVisibility(View.INVISIBLE);
                            setLoadingVisibility(false);
                        }
                    default:
                        break;
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                playPauseView.setVisibility(View.VISIBLE);
                playPauseView.setImageDrawable(playIcon);
                setLoadingVisibility(false);
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                playPauseView.setVisibility(View.VISIBLE);
                // Pause or stop depending on streamType, as chosen by getPauseStopButton.
                playPauseView.setImageDrawable(getPauseStopButton());
                setLoadingVisibility(false);
                break;
            default:
                playPauseView.setVisibility(View.INVISIBLE);
                setLoadingVisibility(false);
                break;
        }

    }

    @Override
    public boolean isVisible() {
        // isShown is true only when this view and all its ancestors are visible and it is attached
        // to a window.
        return this.isShown();
    }

    private void bindViews() {
        // Most IDs come from the cast companion library's resources, while the player control uses
        // this app's own resource ID, so the persistent_controller layout has to define both sets.
        this.iconView = (ImageView)this.findViewById(com.google.sample.castcompanionlibrary.R.id.iconView);
        this.titleView = (TextView)this.findViewById(com.google.sample.castcompanionlibrary.R.id.titleView);
        this.subTitleView = (TextView)this.findViewById(com.google.sample.castcompanionlibrary.R.id.subTitleView);
        this.playPauseView = (ImageView)this.findViewById(com.google.sample.castcompanionlibrary.R.id.playPauseView);
        this.loadingView = (ProgressBar)this.findViewById(com.google.sample.castcompanionlibrary.R.id.loadingView);
        this.bigContainer = this.findViewById(com.google.sample.castcompanionlibrary.R.id.bigContainer);
        this.playerControl = (PlayerController) findViewById(R.id.player_control);
    }

    private void setLoadingVisibility(boolean show) {
        // GONE, unlike the INVISIBLE used for the button, removes the spinner from the layout when
        // hidden.
        this.loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private Drawable getPauseStopButton() {
        Drawable drawable = null;
        // Live streams get the stop icon; buffered and any other stream type get the pause icon.
        switch (this.streamType) {
            case MediaInfo.STREAM_TYPE_BUFFERED:
                drawable = this.pauseIcon;
                break;
            case MediaInfo.STREAM_TYPE_LIVE:
                drawable = this.stopIcon;
                break;
            default:
                drawable = this.pauseIcon;
                break;
        }
        return drawable;
    }

    /**
     * Bound in bindViews; the seek-bar methods below call it without a null check.
     */
    public PlayerController playerControl;

    public void setPlayerControllerListener(PlaybackControls control) {
        // Forwards the playback controls to the embedded player control.
        playerControl.setPlayerControllerListener(control);
    }

    public final void setMediaInfo(Video currentVideo) {
        // the seek bar is hidden without a video and for non-seekable streams
        boolean show = false;
        if (currentVideo != null) {
            PlayerParam param = currentVideo.getSource().param;
            // The bar is hidden only when a param exists and its seek type is NOT_SEEKABLE; a
            // missing param, BACKEND, NATIVE or any other seek type shows it.
            if (param != null && param.seekType != PlayerParam.SeekType.BACKEND && param.seekType != PlayerParam.SeekType
                    .NATIVE && param.seekType == PlayerParam.SeekType.NOT_SEEKABLE) {
                show = false;
            } else {
                show = true;
            }
        }

        if (show) {
            playerControl.setVisibility(View.VISIBLE);
            // updateSeekBar only runs on the shown path, where the video is non-null.
            playerControl.updateSeekBar(currentVideo);
        } else {
            playerControl.setVisibility(View.GONE);
        }
    }

    public double getCurrentPositionFromSeekBarAsPercentage() {
        // Delegates to the player control, so the scale of the percentage is whatever it reports.
        return playerControl.getCurrentPositionFromSeekBarAsPercentage();
    }
}
