package com.eldelin.fuugo.coremobile.ui.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.CastPlayerActivity;
import com.eldelin.fuugo.coremobile.ui.host.FragmentHelper;
import com.eldelin.fuugo.coremobile.ui.host.Messenger;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.PlaybackCallback;
import com.eldelin.fuugo.player.model.ResolveCallback;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Player fragment that hands playback of the current {@link Video} to a cast device. A new
 * instance is created via the {@link #newInstance()} method.
 */
@Deprecated
public final class CastPlayerFragment extends Fragment implements PlayerView, ResolveCallback {

    // fragment's surrounding entities
    private PlayerFragmentCallback callback;
    /**
     * All four surrounding entities are taken from the host activity in onAttach and stay null
     * until then; updateViews checks fragmentHelper for exactly that reason.
     */
    private FragmentHelper fragmentHelper;
    private Messenger messenger;
    private ChromeCaster chromeCaster;

    // fragment's media model
    private MediaResolver playerListener = null;
    /**
     * Read by isPlayable. activate, startPlayback and restartPlayer (only when a listener is set)
     * make it true; onPause and deactivate clear it, and onResume does not restore it.
     */
    private boolean active = false;
    private Video currentVideo = null;
    private Section mediaSection = null;
    /**
     * Starts empty, so requestPlayback before startWhenReady finds nothing and plays nothing.
     * Later it holds the caller's Vector itself, not a copy, and must not be set to null.
     */
    private Vector<Video> videos = new Vector<Video>();

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * onResolveError may be called from any thread while its UI work runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * @inheritDoc
     */
    @Override
    public final String toString() {
        return "CastPlayerFragmentOld@Video=" + currentVideo;
    }


    /**
     * Returns a new instance of the fragment
     *
     * @return a new instance of type Player
     */
    public static CastPlayerFragment newInstance() {
        return new CastPlayerFragment();
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        new StringBuilder("onAttach() - ").append(activity);

        // Each interface is cast separately so the exception names the one the activity lacks; the
        // host must implement all four.
        try {
            callback = (PlayerFragmentCallback) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlayerFragmentCallback");
        }

        try {
            fragmentHelper = (FragmentHelper) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentHelper");
        }

        try {
            messenger = (Messenger) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Messenger");
        }

        try {
            chromeCaster = (ChromeCaster) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChromeCaster");
        }
    }


    /**
     * @inheritDoc
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cast_player, container, false);
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Draws whatever video was set before the view existed; updateViews looks views up on the
        // activity, so the layout must already be in place.
        updateViews(currentVideo, videos);
        final View control = getActivity().findViewById(R.id.player_control);
        // The null check lets activities without a player_control view host this fragment.
        if (control != null) control.setVisibility(View.GONE);
    }


    /**
     * @inheritDoc
     */
    @Override
    public final boolean isPlayable() {
        return active;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onResolveError(final Video video, final int code, final String message, final String notice) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The notice is shown before the error is passed on, both on the handler's thread.
                messenger.showMessage(notice);
                callback.notifyPlaybackError(video, code, message);
            }
        });
    }


    /**
     * @inheritDoc
     */
    @Override
    public final Fragment asFragment() {
        return this;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void setPlayerListener(final MediaResolver playerListener) {
        this.playerListener = playerListener;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final Section getMediaSection() {
        return mediaSection;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onStart() {
        super.onStart();
        new StringBuilder("onStart() - ").append(this);
        // Resolve callbacks are registered only between onStart and onStop. A listener set after
        // onStart is not registered until the next start.
        if (playerListener != null) playerListener.addCallback(this);
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onStop() {
        super.onStop();
        new StringBuilder("onStop() - ").append(this);
        if (playerListener != null) playerListener.removeCallback(this);
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void onPause() {
        super.onPause();
        new StringBuilder("onPause() - ").append(this);
        active = false;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void deactivate() {
        active = false;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void activate() {
        active = true;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void startWhenReady(final Section channelSection, final Video video, final Vector<Video> videos) {
        new StringBuilder("startWhenReady() - ").append(video);
        // The list is stored first so loadVideos, updateViews and later requestPlayback lookups
        // all use the same Vector.
        this.videos = videos;
        mediaSection = channelSection;
        if (playerListener != null) playerListener.loadVideos(this.videos);
        updateViews(video, this.videos);
        startPlayback(video);
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void requestPlayback(final int videoId) {
        // The first video with a matching id wins; an unknown id leaves the current video and the
        // active flag unchanged.
        for (final Video video : videos) {
            if (video.getId() == videoId) {
                startPlayback(video);
                return;
            }
        }
        new StringBuilder("requestPlayback() - ERROR - video not found: ").append(videoId).append(", ").append(videos.size());
        for (final Video video : videos) {
            new StringBuilder("... ").append(video);
        }
    }


    /**
     * Makes the given {@link Video} the current one and, while the cast session is connected,
     * asks for authorization before playback starts.
     */
    private void startPlayback(final Video video) {
        new StringBuilder("doRequestPlayback() - ").append(video);

        currentVideo = video;
        active = true;

        // Without a connected session the video still becomes current and active is set, but no
        // authorization or playback is requested.
        if (chromeCaster.getCastState() == ChromeCaster.CastState.CONNECTED) {
            callback.authorizePlayback(currentVideo, new AuthorizationCallback() {

                @Override
                public void onResult(final AuthorizationResult result) {
                    new StringBuilder("onAuthorized() - ").append(result);
                    // Only SUBSCRIBED and FREE play at once; any other result, null included, goes
                    // to playAfterVerification. Both paths read currentVideo when the result
                    // arrives, so a later startPlayback changes which video is used.
                    if ((result == AuthorizationResult.SUBSCRIBED) || (result == AuthorizationResult.FREE)) {
                        restartPlayer(currentVideo, getPlaybackPosition());
                    } else callback.playAfterVerification(result, currentVideo, getPlaybackPosition());
                }
            });
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUriResolved(final Video video, final Uri uri, final PlaybackCallback callback) {
        new StringBuilder("onUriResolved() - ").append(video);
        // Requires the activity intent to carry extras with a PlayerConfig under this key and a
        // non-null contextKey; otherwise this throws.
        final PlayerConfig config = getActivity().getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        final String contextKey = config.contextKey;
        // The two YouTube contexts are never cast, and the user only sees a message.
        if (contextKey.equals("com.eldelin.fuugo.core.player.context.youtube.live") || contextKey.equals("com.eldelin.fuugo.core.player.context.youtube.vod")) {
            messenger.showMessage("YouTube not supported!");
        } else {
            // The start position is asked for currentVideo, not the video argument.
            final int position = this.callback.getVideoPosition(currentVideo);
            chromeCaster.onReadyForRemotePlayback(video, uri, position, 0);
        }
    }


    /**
     * Updates the current data entity with the currently playing {@link Video}.
     *
     * @param video  the currently active {@link Video}
     * @param videos the videos assigned to the current {@link Section}
     */
    @Override
    public final void updateViews(final Video video, final Vector<Video> videos) {
        currentVideo = video;
        this.videos = videos;

        // With no FragmentHelper (before onAttach) or a null video, only the fields change.
        // Otherwise the layout must contain imageView1, textView1 and textView2.
        if ((fragmentHelper != null) && (video != null)) {
            new StringBuilder("updateViews() - ").append(video);
            final ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageView1);

            if (getActivity() instanceof CastPlayerActivity) {
                if (((CastPlayerActivity) getActivity()).getCastMode() == ChromeCaster.CastMode.REMOTE)
                    getActivity().findViewById(R.id.castMiniController).setVisibility(View.VISIBLE);
                else getActivity().findViewById(R.id.castMiniController).setVisibility(View.GONE);
            }

            // measure(0, 0) uses UNSPECIFIED specs, giving the view its preferred size. The 200 ms
            // delay runs before the measured width and height are read for Picasso's resize.
            imageView.measure(0, 0);
            imageView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final String posterUri = video.getDetails().getPosterUrl();
                    // An empty URL skips loading, but a null poster URL throws here.
                    if (!posterUri.isEmpty() && getActivity() != null) {
                        // skipMemoryCache bypasses Picasso's memory cache lookup for this poster.
                        Picasso.with(getActivity()).load(posterUri).centerCrop().skipMemoryCache().resize(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()).error(R.drawable.default_background).into(imageView);
                    }
                }
            }, 200);
            ((TextView) getActivity().findViewById(R.id.textView1)).setText(video.getDetails().getName());
            ((TextView) getActivity().findViewById(R.id.textView2)).setText(video.getDetails().getDescription());
        }
    }


    /**
     * Gets the position (playhead) of the underlying cast player of this fragment.
     *
     * @return the playback's playhead position
     */
    @Override
    public final int getPlaybackPosition() {
        return chromeCaster.getCurrentPosition();
    }


    /**
     * Starts playback of a {@link Video} without asking for authorization.
     *
     * @param video    the {@link Video} to be played
     * @param position the start playback position
     */
    @Override
    public final void restartPlayer(final Video video, final long position) {
        new StringBuilder("restartPlayerWithoutAuthorization() - ").append(video);
        if (playerListener != null) {
            active = true;
            // With a listener but no connected session, active is set and nothing plays. Without a
            // listener, the stream URL goes straight to onUriResolved with a null
            // PlaybackCallback, whatever the cast state is.
            if (chromeCaster.getCastState() == ChromeCaster.CastState.CONNECTED) {
                playerListener.play(currentVideo);
            }
        } else onUriResolved(currentVideo, Uri.parse(currentVideo.getStream().url), null);
        // Views are refreshed for currentVideo after either path.
        updateViews(currentVideo, videos);
    }


    /**
     * Not implemented.
     */
    @Override
    public final void onEpgButtonClick() {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void onPlaybackStart() {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void onPlaybackEnd() {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void setLoading(final boolean loading) {
    }


    /**
     * Not implemented.
     */
    @Override
    public final boolean isBuffering() {
        return false;
    }


    /**
     * Stops playback of the current {@link Video}.
     */
    @Override
    public final void stopPlayback() {
        // Only the cast session is stopped; the active flag keeps its value.
        chromeCaster.stopRemotePlayback();
    }


    /**
     * Not implemented.
     */
    @Override
    public final void setSeekable(final boolean seekable) {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void onControlsHidden() {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void onControlsShown() {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void setPlaylist(final Vector<Video> videos) {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void setPlayerSettings(final PlayerSettings settings) {
    }


    /**
     * Not implemented.
     */
    @Override
    public final void setPlayerOptions(final PlayerOptions options) {
    }
}
