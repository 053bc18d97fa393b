/*
 * Shows the title, subtitle and background image of the current video while it is handed off to a
 * cast device, and passes resolved media to the host's ChromeCaster. The host activity must
 * implement FragmentHelper, Messenger, PlaylistListener and ChromeCaster, or onAttach throws. A
 * MediaResolver set through setPlaylist gets the fragment as its callback between onStart and
 * onStop. onAuthorized either plays through that resolver or goes straight to onUriResolved, which
 * sends the URI and queue index to the caster. The ready flag set by play and cleared on pause is
 * what isPlayable reports.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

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
 * As a ResolveCallback it receives resolved URIs and resolve errors, but only while registered
 * with the current queue.
 */
public final class CastPlayerFragment extends Fragment implements ResolveCallback {

    private FragmentHelper fragmentHelper;
    private Messenger messenger;
    private PlaylistListener callback;

    /**
     * May stay null; onAuthorized then skips the resolver and builds the URI from the video's own
     * source URL.
     */
    private MediaResolver queue = null;
    /**
     * Set by play, cleared by onPause and resetReady; isPlayable returns it.
     */
    private boolean ready = false;
    private Video currentItem = null;
    private ChromeCaster chromeCaster;
    /**
     * Bound to the looper of the thread that constructs the fragment; onResolveError posts its
     * work here.
     */
    private Handler handler = new Handler();

    public static CastPlayerFragment newInstance() {
        return new CastPlayerFragment();
    }

    @Override
    public String toString() {
        return "CastPlayerFragment@Video=" + currentItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast is checked separately and rethrown with a message, so attaching to an activity
        // that lacks any one interface fails here.
        try {
            fragmentHelper = (FragmentHelper) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentHelper");
        }
        try {
            messenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Messenger");
        }
        try {
            callback = (PlaylistListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlayerFragmentCallback2");
        }
        try {
            chromeCaster = (ChromeCaster) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChromeCaster");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cast_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-applies an item that arrived through setPlaylist or updateViews before the views
        // existed.
        updateViews(currentItem);
    }

    /**
     * The new queue is only registered as callback at the next onStart, so one set while already
     * started gets no callback registration until then.
     */
    public void setPlaylist(MediaResolver playlist, Vector<Video> videos) {
        this.queue = playlist;  // grab reference
        if (queue != null) {
            queue.loadVideos(videos);
        }
    }

    /**
     * Views are refreshed before play so the title and image appear even if the cast device is not
     * connected.
     */
    public void startWhenReady(Video video) {
        updateViews(video);
        play(video);
    }

    private void play(Video video) {
        // set reference current item
        currentItem = video;
        ready = true;

        // When not connected, only currentItem and ready change and the host is not notified.
        if (chromeCaster.getCastState() == ChromeCaster.CastState.CONNECTED) {
            callback.onItemCleared(currentItem);
        }

    }

    /**
     * With a queue but no connected device nothing is played; without a queue the source URL is
     * resolved locally and passed on with a null PlaybackCallback.
     */
    public void onAuthorized(Video video) {
        if (queue != null) {
            if (chromeCaster.getCastState() == ChromeCaster.CastState.CONNECTED) {
                queue.play(video);
            }
        } else {
            onUriResolved(video, Uri.parse(video.getSource().url), null);
        }
    }

    public void onPlayerIdle() {
    }

    @Override
    public void onUriResolved(Video video, Uri uri, PlaybackCallback callback) {

        // The context key comes from the PlayerConfig parcelable in the extras of the intent that
        // launched the host activity.
        String vod = ((PlayerConfig) getActivity().getIntent().getExtras()
                .getParcelable("com.eldelin.fuugo.core.extras.id.player.config")).contextKey;
        // YouTube contexts cannot be sent to the cast device
        if (vod.equals("com.eldelin.fuugo.core.player.context.youtube.live")
                || vod.equals("com.eldelin.fuugo.core.player.context.youtube.vod")) {
            messenger.showMessage("YouTube not supported!");
        } else {
            // The index is looked up for currentItem, not for the video argument, and playback
            // always starts at position 0.
            int queueIndex = this.callback.indexOf(currentItem);
            chromeCaster.onReadyForRemotePlayback(video, uri, queueIndex, 0L);
        }
    }

    /**
     * The item is stored even when nothing is drawn, so a call before attach is replayed by
     * onActivityCreated; fragmentHelper is only non-null once attached.
     */
    public void updateViews(Video video) {
        currentItem = video;
        if (fragmentHelper != null && video != null) {
            final ImageView background = (ImageView) getActivity().findViewById(R.id.imageView1);
            // change mini controller visibility
            if (getActivity() instanceof CastPlayerActivity) {

                if (((CastPlayerActivity) getActivity()).getCastMode() == ChromeCaster.CastMode.REMOTE) {
                    // show cast mini controller
                    getActivity().findViewById(R.id.castMiniController).setVisibility(View.VISIBLE);
                } else {
                    // hide cast mini controller
                    getActivity().findViewById(R.id.castMiniController).setVisibility(View.GONE);
                }
            }
            // measure first so getMeasuredWidth() and getMeasuredHeight() are available for resizing
            background.measure(0, 0);
            // The load runs 200 ms later and checks getActivity() again, since the fragment may
            // detach in the meantime; the image is resized to the measured size and bypasses the
            // memory cache.
            background.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String url = video.getMetadata().getImageUrl();
                    // An empty URL leaves the current drawable; a failed load shows
                    // default_background.
                    if (!url.isEmpty() && getActivity() != null) {
                        Picasso.with(getActivity())
                                .load(url)
                                .centerCrop()
                                .skipMemoryCache()
                                .resize(background.getMeasuredWidth(), background.getMeasuredHeight())
                                .error(R.drawable.default_background)
                                .into(background);
                    }
                }
            }, 200L);
            ((TextView) getActivity().findViewById(R.id.textView1)).setText(video.getMetadata().getTitle());
            ((TextView) getActivity().findViewById(R.id.textView2)).setText(video.getMetadata().getSubtitle());
        }
    }

    public void onSessionStarted() {

    }

    public void onSessionEnded() {

    }

    public void onRouteChanged() {

    }

    /**
     * Always false in this fragment, whatever the cast state.
     */
    public boolean isRemotePlayback() {
        return false;
    }

    public void onQueueChanged(Vector<Video> queue) {

    }

    public void onPlaybackEnded() {
    }

    /**
     * Position and duration come straight from the caster, not from any local player.
     */
    public int getCurrentPosition() {
        return chromeCaster.getCurrentPosition();
    }

    public int getDuration() {
        return chromeCaster.getDuration();
    }

    public void setMuted(boolean mute) {
    }

    public void onSeekComplete() {
    }

    public void onProgress(int progressPercent) {
    }

    public Fragment asFragment() {
        return this;
    }

    @Override
    public boolean isPlayable() {
        return ready;
    }

    @Override
    public void onResolveError(final Video video, final int what, final String extra, String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                messenger.showMessage(message);
                callback.onError(video, what, extra);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits resolver callbacks to the started
        // state.
        if (queue != null) {
            queue.addCallback(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (queue != null) {
            queue.removeCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After a pause, isPlayable stays false until play runs again.
        ready = false;
    }

    public void resetReady() {
        ready = false;
    }

    public void onBufferingChanged(boolean isBuffering) {
    }
}
