/*
 * Links a media activity to a Cast receiver through VideoCastManager when the chromecast config
 * flag is on. A consumer reacts to connection and player events, and each prepared video is turned
 * into a MediaInfo and loaded on the receiver. Subclasses pass a resolved stream to
 * onReadyForRemotePlayback, which stores it and loads it at once if showControls() allows;
 * otherwise the load waits for onApplicationConnected or a canceled-idle status. On disconnect,
 * playback falls back to local, the last remote position goes into smart memory, and hooks report
 * it. The consumer is registered in onResume and removed in onPause.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import com.eldelin.fuugo.coremobile.ui.cast.PersistentController;
import com.eldelin.fuugo.coremobile.ui.player2.PlaybackControls;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.PlaybackCallback;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.ResolveCallback;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.TimeFormat;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Base activity that acts as the ChromeCaster for its subclasses: it holds the remote session
 * state and exposes empty hooks (onCastConnected, onBeforeRemoteLoad, onRemoteVideoLoaded,
 * onLocalPlayback, onPlaybackPositionSynced) that they override.
 */
public class CastPlayerActivity extends BaseActivity implements ChromeCaster
{
    /**
     * Set only when casting is enabled, so it stays null otherwise; most methods check castEnabled
     * or null before using it.
     */
    VideoCastManager castManager;

    /**
     * Start of the current stream within the full video after a backend seek; getIndex adds it to
     * the receiver position so the mini controller shows the absolute position.
     */
    long seekOffset = 0L;
    /**
     * Position to load the media at, passed to loadMedia in hideControls and returned by
     * getPosition.
     */
    int position = 0;
    Video currentVideo = null;

    /**
     * MediaInfo prepared for loading, or the one last read from the receiver; showControls
     * requires it to be non-null before any load.
     */
    MediaInfo remoteMediaInfo;
    protected String playlistId;
    /**
     * REMOTE once media has been sent to or found on the receiver; set back to LOCAL on disconnect
     * or when no remote session is found.
     */
    protected CastMode playbackLocation = CastMode.LOCAL;

    /**
     * True while a backend seek waits for its stream to resolve; showControls returns false
     * meanwhile, so no load can start with the stale stream.
     */
    boolean resolving = false;
    /**
     * Set when stopRemotePlayback stops loaded media, so later status events do not load it again;
     * only onReadyForRemotePlayback clears it.
     */
    private boolean remoteStopped = false;
    @Deprecated
    private boolean mediaLoadPending = false;

    private boolean castEnabled = false;
    /**
     * Read by showControls to hold back remote loads; nothing in this class sets it.
     */
    boolean suspended = false;

    PersistentController miniController;
    private IVideoCastConsumer castConsumer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        new StringBuilder("onCreate() - ").append(this);

        // With the flag off, no manager or consumer is created, and every lifecycle method below
        // skips its cast work.
        castEnabled = getResources().getBoolean(R.bool.cfg_chromecast_enabled);
        if (castEnabled)
        {
            castManager = MobileApplication.getCastManager(this);

            /*
             * Callback for cast events.
             */
            castConsumer = new VideoCastConsumerImpl()
            {
                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus, boolean wasLaunched)
                {
                    new StringBuilder("onApplicationConnected() - ").append(appMetadata);

                    // A receiver app that has just connected can take media prepared earlier, so
                    // the pending load is sent here.
                    if (showControls())
                    {
                        hideControls();
                    }
                }

                @Override
                public void onApplicationDisconnected(int errorCode)
                {
                    showMessage("Device disconnected");
                }

                @Override
                public void onConnected()
                {
                    // For a live video the stored position is kept, since a start position has no
                    // meaning in a live stream; non-live videos and the case with no video take
                    // getStartPosition().
                    if (currentVideo != null)
                    {
                        if (!currentVideo.getInfo().isLive())
                        {
                            position = getStartPosition();
                        }
                    }
                    else
                    {
                        position = getStartPosition();
                    }

                    onCastConnected();
                }

                @Override
                public void onDisconnected()
                {
                    new StringBuilder("onDisconnected() - ").append(currentVideo).append(", ").append(remoteMediaInfo);

                    // Stops the receiver first, so the position and duration read below are what
                    // the receiver reports after the stop request.
                    stopRemotePlayback();

                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);

                    int vid;

                    // The video id comes from the cached MediaInfo when present, else from the
                    // receiver; the playlist id is always read from the receiver and keeps its old
                    // value if that read throws.
                    if (remoteMediaInfo == null)
                    {
                        // Stays 0 if the receiver cannot be reached, and findItemById is then
                        // called with 0.
                        vid = 0;
                        try
                        {
                            MediaInfo mediaInfo = castManager.getRemoteMediaInformation();
                            vid = getVideoId(mediaInfo);

                            playlistId = getPlaylistId(mediaInfo);
                        }
                        catch (TransientNetworkDisconnectionException e)
                        {
                            e.printStackTrace();
                        }
                        catch (NoConnectionException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        vid = getVideoId(remoteMediaInfo);

                        try
                        {
                            MediaInfo mediaInfo = castManager.getRemoteMediaInformation();
                            playlistId = getPlaylistId(mediaInfo);
                        }
                        catch (TransientNetworkDisconnectionException e)
                        {
                            e.printStackTrace();
                        }
                        catch (NoConnectionException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    int pos = getCurrentPosition();
                    int duration = getDuration();

                    // The position is saved only when smart memory is enabled in config and
                    // loaded, and the id maps to a known non-live video; live streams have no
                    // resumable position.
                    if (getResources().getBoolean(R.bool.cfg_smart_memory_enabled) &&
                            ((MobileApplication)getApplication()).getLoadedSmartMemory() != null)
                    {
                        final Video video = ((MobileApplication) getApplication()).findItemById(vid);
                        if (video != null && !video.getInfo().isLive())
                        {
                            Item item = ((MobileApplication) getApplication()).findContentById(vid);

                            new StringBuilder("updateSmartMemory() - position: ").append(pos).append(", duration: ").append(duration);

                            MediaItemFactory.savePosition(item, pos, duration);
                            updateSmartMemory(item, pos, duration, playlistId);
                        }
                    }

                    // Switches back to LOCAL and calls onLocalPlayback(true) only on an actual
                    // remote-to-local change, so the hook does not fire twice.
                    if (playbackLocation != CastMode.LOCAL)
                    {
                        playbackLocation = CastMode.LOCAL;
                        onLocalPlayback(true);
                    }

                    // Always called, even when nothing was saved, so subclasses can resume local
                    // playback at pos.
                    onPlaybackPositionSynced(pos);
                }

                @Override
                public void onFailed(int resourceId, int statusCode)
                {
                    new StringBuilder("onFailed() - ").append(getString(resourceId)).append(", ").append(statusCode);
                    CastPlayerActivity.this.showMessage(getString(resourceId));
                    // Hook with an empty default; it runs after every failure message.
                    showAnonymousSubscriptionDialog();
                }

                @Override
                public void onConnectionSuspended(int cause)
                {
                }

                @Override
                public void onConnectivityRecovered()
                {
                }

                @Override
                public void onApplicationStatusChanged(String appStatus)
                {
                }

                @Override
                public void onApplicationStopFailed(int errorCode)
                {
                }

                @Override
                public void onRemoteMediaPlayerStatusUpdated()
                {
                    // IDLE with reason CANCELED means the receiver dropped its media, so the
                    // prepared MediaInfo is loaded again if showControls allows;
                    // stopRemotePlayback sets remoteStopped, which blocks that reload after a
                    // deliberate stop.
                    if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE &&
                            castManager.getIdleReason() == MediaStatus.IDLE_REASON_CANCELED)
                    {
                        if (showControls())
                        {
                            hideControls();
                        }
                    }
                    else if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING &&
                            !(CastPlayerActivity.this instanceof PlayerActivity3))
                    {
                        onRemotePlaybackFinished();
                    }
                }

                @Override
                public void onRemoteMediaPlayerMetadataUpdated()
                {
                    // Exceptions are swallowed: if the receiver cannot be reached, the old
                    // remoteMediaInfo stays; if it returns null, the field becomes null and the
                    // metadata read throws inside this try.
                    try
                    {
                        remoteMediaInfo = castManager.getRemoteMediaInformation();
                        new StringBuilder("onRemoteMediaPlayerMetadataUpdated() - ").append(remoteMediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
                    }
                    catch (Exception e)
                    {
                    }
                }
            };

            // Runs at creation to pick up a cast session that is already playing, so the activity
            // starts in REMOTE mode with the matching video.
            showEpgMiniDialog();
        }
    }

    /**
     * Empty hook that subclasses can override; the consumer calls it from onFailed.
     */
    protected void showAnonymousSubscriptionDialog()
    {
    }

    /**
     * Finds the mini controller in the current layout; if no view has that id, e.g. before the
     * content view is set, miniController stays null and nothing is wired.
     */
    protected final void setupMiniController()
    {
        if (castEnabled)
        {
            miniController = (PersistentController) findViewById(R.id.castMiniController);
            if (miniController != null)
            {
                miniController.setPlayerControllerListener(new PlaybackControls()
                {
                    @Override
                    public void prepare()
                    {
                        // Stays 0 when no video is set, but then the block below is skipped as
                        // well.
                        int pos = 0;

                        if (currentVideo != null)
                        {
                            // The target position is taken from the mini controller's seek bar,
                            // not from the receiver.
                            pos = miniController.playerControl.getSeekProgress(currentVideo);

                            new StringBuilder("... percentage: ").append(miniController.getCurrentPositionFromSeekBarAsPercentage());
                            new StringBuilder("... position: ").append(TimeFormat.format(pos));
                        }

                        if (currentVideo != null)
                        {
                            QualityUrl qualityUrl = currentVideo.getQualityUrl();
                            if (qualityUrl.hasParam())
                            {
                                // BACKEND seeks resolve the stream again and prepare it from 0
                                // with the seek position as offset. NATIVE seeks, and videos without a param,
                                // seek on the receiver. Any other seek type does nothing.
                                if (qualityUrl.param.seekType == PlayerParam.SeekType.BACKEND)
                                {
                                    doBackEndSeek(currentVideo, pos);
                                    return;
                                }
                                else if (qualityUrl.param.seekType == PlayerParam.SeekType.NATIVE)
                                {
                                    // continue
                                }
                                else
                                {
                                    return;
                                }
                            }

                            doNativeSeek(currentVideo, pos);
                        }
                    }

                    // Stops the receiver and registers a one-shot resolve callback; nothing
                    // happens if selectFrontEnd returns null for the video.
                    private void doBackEndSeek(Video video, int pos)
                    {
                        new StringBuilder("doBackEndSeek() - ").append(video).append(", pos: ").append((long) pos);
                        MediaResolver resolver = ((MobileApplication) getApplication()).selectFrontEnd(video);
                        if (resolver != null)
                        {
                            stopRemotePlayback();
                            // Set before the callback is added, so a status event during
                            // resolution cannot reload the old stream through showControls.
                            resolving = true;

                            ResolveCallback resolveTask = new ResolveCallback()
                            {
                                @Override
                                public boolean isPlayable()
                                {
                                    return true;
                                }

                                @Override
                                public void onUriResolved(final Video video, final Uri uri, PlaybackCallback callback)
                                {
                                    new StringBuilder("onUriResolved() - ").append(video);
                                    // Removing the callback first keeps it one-shot, so a later
                                    // resolution on the same resolver does not trigger another
                                    // load.
                                    resolver.removeCallback(this);

                                    // The offset becomes the seek position and resolving is reset
                                    // before the hand-off to the UI thread. The new stream starts
                                    // there, so it is prepared from its own position 0.
                                    seekOffset = pos;
                                    // Cleared here because showControls requires resolving to be
                                    // false; if it were still true, onReadyForRemotePlayback would
                                    // store the stream but not load it.
                                    resolving = false;

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Position 0 goes into the position field and pos into
                                            // seekOffset, so the new stream loads from its start
                                            // while getIndex still shows the absolute time.
                                            onReadyForRemotePlayback(video, uri, 0, pos);
                                        }
                                    });
                                }

                                @Override
                                public void onResolveError(final Video _video, final int code, final String type, final String message)
                                {
                                    resolver.removeCallback(this);
                                    // Reset on failure too, or showControls would block every
                                    // later load for this activity.
                                    resolving = false;

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showMessage(message);
                                            trackOctoshapeError(_video, code, type);
                                        }
                                    });
                                }
                            };

                            resolver.addCallback(resolveTask);
                        }
                    }

                    private void doNativeSeek(Video video, int pos)
                    {
                        new StringBuilder("doNativeSeek() - ").append(video).append(", pos: ").append((long) pos);
                        try
                        {
                            // The receiver seeks within the current stream; connection errors are
                            // printed and the seek is dropped.
                            castManager.seek(pos);
                        }
                        catch (TransientNetworkDisconnectionException e)
                        {
                            e.printStackTrace();
                        }
                        catch (NoConnectionException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean isActive()
                    {
                        // False while mediaLoadPending is set, since getCastState then always
                        // reports IDLE.
                        return getCastState() == CastState.PLAYING;
                    }

                    @Override
                    public int getIndex()
                    {
                        if (currentVideo != null)
                        {
                            QualityUrl qualityUrl = currentVideo.getQualityUrl();
                            if (qualityUrl.hasParam())
                            {
                                if (qualityUrl.param.seekable)
                                {
                                    return (int) qualityUrl.param.duration - (int) seekOffset;
                                }
                                else if (qualityUrl.param.seekType == PlayerParam.SeekType.NATIVE ||
                                        (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.equals("4.4.4")))
                                {
                                    // nothing
                                }
                                else
                                {
                                    // Backend-seeked streams restart at 0, so the offset is added:
                                    // after a backend seek to 600000 with the receiver at 5000,
                                    // this returns 605000.
                                    return getCurrentPosition() + (int) seekOffset;
                                }
                            }
                        }
                        return getCurrentPosition();
                    }

                    @Override
                    public Video getCurrentItem()
                    {
                        return currentVideo;
                    }

                    @Override
                    public void setMuted(boolean muted)
                    {
                    }

                    @Override
                    public void release()
                    {
                    }
                });

                // Registers the controller with the manager; onDestroy removes it again, and
                // removal must come before the activity goes away.
                castManager.addMiniController(miniController);
                if (currentVideo != null)
                {
                    miniController.setMediaInfo(currentVideo);
                }
            }
        }
    }

    @Override
    protected void configureOptionsMenu(Menu menu)
    {
        super.configureOptionsMenu(menu);

        if (castEnabled)
        {
            // Puts the cast route button into the menu item with id media_route_menu_item; skipped
            // when casting is disabled.
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected final void onPlayerClosed()
    {
        // After the local player closes, the remote session state is checked again, so a cast
        // started meanwhile is picked up.
        showEpgMiniDialog();
    }

    /**
     * Restores remote session state: while connected, a receiver holding media sets REMOTE and
     * looks up currentVideo by the video id in its custom data; if it holds none, the mode becomes
     * LOCAL.
     */
    private void showEpgMiniDialog()
    {
        // synchronize controls if remote playback already running
        if (castEnabled && castManager.isConnected())
        {
            try
            {
                remoteMediaInfo = castManager.getRemoteMediaInformation();

                if (remoteMediaInfo != null)
                {
                    playbackLocation = CastMode.REMOTE;
                    int vid = getVideoId(remoteMediaInfo);

                    // getVideoId returns 0 when the receiver media has no video id, so the lookup
                    // uses id 0.
                    currentVideo = ((MobileApplication) getApplication()).findItemById(vid);

                    if (currentVideo != null && ((MobileApplication) getApplication()).selectFrontEnd(currentVideo) != null)
                    {
                        // The offset is reset only when a front end holds the video (none may:
                        // then currentVideo is null). Otherwise the old seekOffset is kept.
                        seekOffset = 0L;
                    }

                    new StringBuilder("restoreRemotePlaybackSession() - playback location: ").append(playbackLocation)
                            .append(", MediaInfo: ")
                            .append(remoteMediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE))
                            .append(", Video: ").append(currentVideo).append(", seek offset: ").append(seekOffset).append(", ")
                            .append(this);
                }
                else
                {
                    playbackLocation = CastMode.LOCAL;
                }
            }
            catch (TransientNetworkDisconnectionException e)
            {
                e.printStackTrace();
            }
            catch (NoConnectionException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            playbackLocation = CastMode.LOCAL;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (castEnabled)
        {
            if (miniController != null)
            {
                // Stops the seek bar refresh while the activity is not visible; casting itself is
                // not stopped.
                miniController.playerControl.stopSeekBarUpdates();
            }
        }
    }

    @Override
    public void onResume()
    {
        if (castEnabled)
        {
            // Fetched again because the manager is tied to an activity context and onDestroy
            // clears that context.
            castManager = MobileApplication.getCastManager(this);

            castManager.addVideoCastConsumer(castConsumer);
            // Paired with decrementUiCounter in onPause, so the manager counts this activity as
            // visible only between resume and pause.
            castManager.incrementUiCounter();

            // A REMOTE mode restored while the activity was in the background is checked against
            // the live connection.
            if (playbackLocation == CastMode.REMOTE)
            {
                if (miniController != null)
                {
                    miniController.setMediaInfo(currentVideo);
                }

                if (!castManager.isConnected())
                {
                    if (castConsumer != null)
                    {
                        // The consumer's disconnect handler is called directly, so the same
                        // save-and-fall-back path runs as for a real disconnect event.
                        castConsumer.onDisconnected();
                        if (miniController != null)
                        {
                            miniController.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (castEnabled)
        {
            // Removed in onPause, so cast events only reach this activity between onResume and
            // onPause.
            castManager.removeVideoCastConsumer(castConsumer);
            castManager.decrementUiCounter();
        }
    }

    @Override
    public void onDestroy()
    {
        if (castEnabled)
        {
            if (castManager != null)
            {
                if (miniController != null)
                {
                    // Both links between controller and activity or manager are cut before
                    // removal, so the controller keeps no reference to a destroyed activity.
                    miniController.setPlayerControllerListener(null);
                    if (castManager != null && miniController.listener == castManager)
                    {
                        miniController.listener = null;
                    }
                    castManager.removeMiniController(miniController);
                }

                // Releases the manager's reference to this activity; onResume fetches the manager
                // again with a new context.
                castManager.clearContext(this);
                // Set to null so a later onResume in this instance cannot register the old
                // consumer; onResume only checks it for null before calling it directly.
                castConsumer = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public final void onReadyForRemotePlayback(Video video, Uri uri, int position, long seekOffset)
    {
        if (castEnabled)
        {
            new StringBuilder("onReadyForRemotePlayback() - ").append(video).append(", pos: ").append(position);
            // Clears the stop block set by stopRemotePlayback, because new media is being handed
            // in.
            remoteStopped = false;

            this.currentVideo = video;
            this.position = position;
            // The playlist id stored in the field at this moment goes into the custom data, where
            // a later disconnect reads it back.
            this.remoteMediaInfo = buildMediaInfo(video, uri.toString(), playlistId);

            // Loads at once only if showControls allows; otherwise the MediaInfo waits for
            // onApplicationConnected or a canceled-idle status.
            if (showControls())
            {
                hideControls();
            }

            // Set after the load call; the mini controller reads it through getIndex, which the
            // delayed runnable in hideControls updates 100 ms later.
            this.seekOffset = seekOffset;
        }
    }

    /*
     * True when the prepared media can be loaded on the connected cast device
     */
    private boolean showControls()
    {
        // An example: connected with media ready, REMOTE mode and the receiver PLAYING gives
        // false, so running media is not replaced; the same state in LOCAL mode gives true.
        return ((castManager.isConnected() && remoteMediaInfo != null && !suspended && !resolving && !remoteStopped) &&
                ((playbackLocation == CastMode.REMOTE && castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE) ||
                        (playbackLocation == CastMode.LOCAL)));
    }

    /**
     * Sends remoteMediaInfo to the receiver at position with autoplay on, switches to REMOTE, and
     * after 100 ms on the main thread calls the subclass hooks and refreshes the mini controller.
     */
    private void hideControls()
    {
        new StringBuilder("loadRemoteMedia() - ").append(position).append(", ").append(this);

        boolean loadPending = false;

        // Set before the load, so showControls treats the session as remote even if loadMedia
        // throws.
        playbackLocation = CastMode.REMOTE;

        // Clearing the flag lets getCastState() report the receiver's real state again after
        // resetMiniController().
        this.mediaLoadPending = false;

        try
        {
            onBeforeRemoteLoad();
            // Only reached if onBeforeRemoteLoad returned normally; otherwise the delayed runnable
            // calls the hook once more.
            loadPending = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Errors are printed and not rethrown, so the delayed runnable and setResult below
            // still run after a failed load.
            castManager.loadMedia(remoteMediaInfo, true, position, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final boolean wasLoadPending = loadPending;
        // The 100 ms delay gives the receiver time to report the new media before its duration is
        // read into the mini controller.
        new Handler(getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!wasLoadPending)
                {
                    onBeforeRemoteLoad();
                }

                onRemoteVideoLoaded(currentVideo);

                // The mini controller's seek bar spans the receiver's duration for streams without params.
                if (miniController != null)
                {
                    miniController.playerControl.setNativeDuration(getDuration());
                    miniController.setMediaInfo(currentVideo);
                }
            }
        }, 100L);

        Intent intent = new Intent();
        // Marks the activity result OK with an empty intent whenever a load is attempted.
        setResult(Activity.RESULT_OK, intent);
    }

    /*
     * Called when playback switches back to local after the cast device disconnects
     */
    @Deprecated
    protected void onLocalPlayback(boolean notice)
    {
        // to be overridden in subclasses
    }

    /*
     * Called when a cast device connects; "position" has been set to the start position
     */
    protected void onCastConnected()
    {
    }

    /*
     * Called before sending the video content over to remote renderer
     */
    @Deprecated
    protected void onBeforeRemoteLoad()
    {
        // to be overridden in subclasses
    }

    /*
     * Called shortly after the content has been sent to the remote renderer
     */
    @Deprecated
    protected void onRemoteVideoLoaded(Video video)
    {
        // to be overridden in subclasses
    }

    /**
     * Default does nothing; onDisconnected calls it after the smart memory save and the switch to
     * local.
     */
    protected void onPlaybackPositionSynced(int pos)
    {
        // to be overridden in subclasses; receives the last remote position after disconnect
    }

    /**
     * Builds the MediaInfo sent to the receiver: title, poster and thumbnail images, stream type,
     * content type and custom data carrying the video and playlist ids.
     */
    private static MediaInfo buildMediaInfo(Video video, String uri, String playlistId)
    {
        /* Custom Data keys, used to pass "video id" and "playlist id" to the remote receiver app: */
        final String FUUGO_VIDEO_ID = "fuugo.video.id";
        // These key strings must match the ones in getVideoId and getPlaylistId, or the ids cannot
        // be read back from the receiver.
        final String FUUGO_PLAYLIST_ID = "fuugo.playlist.id";

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, video.getInfo().getTitle());

        movieMetadata.addImage(new WebImage(Uri.parse(video.getInfo().getPosterUrl())));
        movieMetadata.addImage(new WebImage(Uri.parse(video.getInfo().getThumbnailUrl())));

        // Without a param the stream counts as not cacheable.
        boolean cacheable = video.getQualityUrl().hasParam() ? video.getQualityUrl().param.cacheable : false;

        // Only non-live, non-cacheable videos are BUFFERED: a live video is LIVE, and a non-live
        // video whose param is cacheable is LIVE too.
        int st = (!video.getInfo().isLive() && !cacheable) ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE;
        MediaInfo.Builder builder = new MediaInfo.Builder(uri);
        builder.setStreamType(st);

        // The end of the uri or of its path is checked, so a query string after the playlist
        // name still selects HLS.
        String uriPath = Uri.parse(uri).getPath();
        if (uri.endsWith("m3u8") || (uriPath != null && uriPath.endsWith("m3u8")))
        {
            /*
             * application/x-mpegURL -- for HLS (audio or video or mixed)
             */
            builder.setContentType("application/x-mpegURL");
        }
        else
        {
            /*
             * video/MP2T -- for MPEG-2 Transport Stream
             */
            builder.setContentType("video/MP2T");
        }

        // Every branch above has set a content type before the metadata is attached.
        builder.setMetadata(movieMetadata);

        try
        {
            JSONObject customData = new JSONObject();
            customData.put(FUUGO_VIDEO_ID, video.getId());
            // A null playlist id is left out, so getPlaylistId returns null for it after a
            // reconnect.
            if (playlistId != null)
            {
                customData.put(FUUGO_PLAYLIST_ID, playlistId);
            }
            builder.setCustomData(customData);
        }
        catch (JSONException e)
        {
            // If a put fails, no custom data is set and the receiver media later yields video id
            // 0.
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Reads the video id from the custom data; a null MediaInfo, a missing key or a value that is
     * not an int all yield 0.
     */
    private static int getVideoId(MediaInfo mediaInfo)
    {
        String FUUGO_VIDEO_ID = "fuugo.video.id";
        if (mediaInfo != null)
        {
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null && customData.has(FUUGO_VIDEO_ID))
            {
                try
                {
                    return customData.getInt(FUUGO_VIDEO_ID);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Reads the playlist id the same way; a null MediaInfo, a missing key or a read error gives
     * null.
     */
    private static String getPlaylistId(MediaInfo mediaInfo)
    {
        final String FUUGO_PLAYLIST_ID = "fuugo.playlist.id";
        if (mediaInfo != null)
        {
            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null && customData.has(FUUGO_PLAYLIST_ID))
            {
                try
                {
                    return customData.getString(FUUGO_PLAYLIST_ID);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Stops the receiver only when connected and media is loaded; remoteStopped is set just before
     * stop, so status events from the stop do not reload the media.
     */
    @Override
    public final void stopRemotePlayback()
    {
        if (castEnabled && castManager.isConnected())
        {
            try
            {
                if (castManager.isRemoteMediaLoaded())
                {
                    remoteStopped = true;
                    castManager.stop();
                }
            }
            catch (CastException e)
            {
                e.printStackTrace();
            }
            catch (TransientNetworkDisconnectionException e)
            {
                e.printStackTrace();
            }
            catch (NoConnectionException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the receiver position cast to int, or 0 when casting is off, there is no manager, or
     * the connection fails.
     */
    public final int getCurrentPosition()
    {
        if (castEnabled && castManager != null)
        {
            try
            {
                return (int) castManager.getCurrentMediaPosition();
            }
            catch (TransientNetworkDisconnectionException e)
            {
                e.printStackTrace();
            }
            catch (NoConnectionException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public final int getPosition()
    {
        return this.position;
    }

    @Override
    public final int getDuration()
    {
        // Unlike getCurrentPosition, this checks only for a manager and not the cast flag; it
        // returns 0 on connection errors.
        if (castManager != null)
        {
            try
            {
                return (int) castManager.getMediaDuration();
            }
            catch (TransientNetworkDisconnectionException e)
            {
                e.printStackTrace();
            }
            catch (NoConnectionException e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public final CastMode getCastMode()
    {
        return this.playbackLocation;
    }

    /**
     * Maps the receiver status onto CastState; UNKNOWN, IDLE and any status not listed all give
     * IDLE, as does a pending load or a missing manager.
     */
    @Override
    public final int getCastState()
    {
        if (castManager != null)
        {
            if (!mediaLoadPending)
            {
                int st = castManager.getPlaybackStatus();

                if (st == MediaStatus.PLAYER_STATE_UNKNOWN)
                {
                    return CastState.IDLE;
                }
                else if (st == MediaStatus.PLAYER_STATE_IDLE)
                {
                    return CastState.IDLE;
                }
                else if (st == MediaStatus.PLAYER_STATE_PLAYING)
                {
                    return CastState.PLAYING;
                }
                else if (st == MediaStatus.PLAYER_STATE_PAUSED)
                {
                    return CastState.PAUSED;
                }
                else if (st == MediaStatus.PLAYER_STATE_BUFFERING)
                {
                    return CastState.BUFFERING;
                }
            }
        }
        return CastState.IDLE;
    }

    /**
     * Requires miniController to be non-null, so call it only after setupMiniController found the
     * view; otherwise it throws a NullPointerException.
     */
    protected final void resetMiniController()
    {
        miniController.playerControl.resetSeekBar();
        // While this flag is set, getCastState() always reports IDLE, and so isActive() is
        // false, until hideControls() clears it.
        mediaLoadPending = true;
    }

    /**
     * Default start position for a new cast connection; onConnected stores it in position before
     * onCastConnected runs.
     */
    protected int getStartPosition()
    {
        return 0;
    }

    /*
     * Called when the remote player reports that it is playing
     */
    @Deprecated
    protected void onRemotePlaybackFinished()
    {
        // to be overridden in subclasses
    }

    /**
     * Saves remote progress into the current home section: links a clip's playlist, resets the
     * previous item of the same playlist to 0, then updates local and remote smart memory when the
     * position is inside the limits.
     */
    private void updateSmartMemory(Item item, int position, int duration, String playlistId)
    {
        // The home screen is cast to AsyncSection; if it returns null, nothing is saved.
        AsyncSection section = (AsyncSection) ((MobileApplication) getApplication()).getCurrentHomeScreen();

        if (section != null)
        {
            if (item.getItemType() == Item.ItemType.CLIP)
            {   // attach every item of the playlist to it
                if (playlistId != null)
                {
                    Item playlist = MediaItemFactory.findItem(playlistId);
                    if (playlist instanceof ItemContainer)
                    {
                        ItemContainer container = (ItemContainer) playlist;
                        List<Item> items = container.getItems();
                        for (Item it : items)
                        {
                            // Each item of the container is linked to the playlist id, so the
                            // items can be found through it later.
                            MediaItemFactory.attachToPlaylist(it, playlistId);
                        }
                    }
                }
            }

            // reset the position of the last item stored under the same playlist id
            Item last = section.findItem(item.getMetadata(Item.MetadataKey.PLAYLIST_ID));
            // The item itself is skipped, so its new position, saved before this call, is not
            // reset to 0.
            if (last != null && last != item)
            {
                int dur = last.findPosition(Item.MetadataKey.DURATION, 0);
                // Keeps the stored duration (0 if none) and resets only the position.
                MediaItemFactory.savePosition(last, 0, dur);
                section.updateItem(last);
            }

            // Progress is stored only past minPosition and more than skipMargin before the end:
            // with minPosition 5000 and skipMargin 10000, position 60000 of duration 100000 is
            // stored, while 95000 is not, since 105000 is not below 100000.
            if (position > section.minPosition && section.skipMargin + position < duration)
            {
                ((MobileApplication) getApplication()).updateLocalSmartMemory(item);

                ((MobileApplication) getApplication()).updateRemoteSmartMemory(item);
            }
        }
    }
}
