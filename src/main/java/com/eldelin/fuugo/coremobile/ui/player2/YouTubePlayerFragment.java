/*
 * A fragment that plays a list of Video objects in an embedded player and keeps its position in
 * that list. Lists arrive through onVideosLoaded or setVideos and are mirrored into videoIds, so
 * an index found in videos can be handed to the player together with the id list. Playback begins
 * only once two flags are set: started, from onStart, and videoReady, from onVideoSelected. They
 * can be set in either order, and the player from a(c_2, boolean) must also be present. Per-video
 * start offsets live in the activity's private preferences under a fixed key prefix plus the
 * YouTube id: loadCurrentVideo reads them, while startPlayback and onStop write them. The host
 * activity must implement PlaylistListener; it receives onItemLoaded from playNext, playPrevious
 * and loadCurrentVideo.
 */
package com.eldelin.fuugo.coremobile.ui.player2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.Video;
import com.google.android.youtube.player.c_2;

import java.util.Vector;

public final class YouTubePlayerFragment 
    extends com.google.android.youtube.player.d 
    implements PlayerHost,
               c_2.a_2, 
               c_2.b_2, 
               c_2.c_3, 
               c_2.d {
	
    /**
     * Null until a(c_2, boolean) stores it; startPlayback only moves on to loading or resuming
     * when it is set.
     */
    private c_2 player = null;
    /**
     * Dereferenced by playNext, playPrevious, e_() and the helpers, so a video must have been set
     * through onVideoSelected, onVideoCleared, playNext or playPrevious before they run.
     */
    private Video currentVideo = null;
    /**
     * Assigned in onAttach from the host activity; receives onItemLoaded and onPlaylistLoaded.
     */
    private PlaylistListener callback;
    
    /**
     * videoIds is rebuilt from videos by refreshVideoIds, so position i in both lists refers to
     * the same item; indices found in videos are passed to the player together with videoIds.
     */
    private Vector<Video> videos = new Vector<Video>();
    private Vector<String> videoIds = new Vector<String>();
    
    /**
     * Armed by setVideos and cleared by e_() or loadCurrentVideo. This makes e_() advance at most
     * once per new list.
     */
    private boolean autoAdvance = false;
    /**
     * Captured from player.d() in onPause or restored from saved state; zero sends startPlayback
     * down the load path, and any other value sends it down the player.b() path.
     */
    private int resumePosition = 0;
    /**
     * When true, onStop writes player.d() into the preference entry of the current video.
     */
    private boolean saveProgressOnStop = false;
    /**
     * onStop clears videoReady as well as started, so after a stop a video must be selected again
     * before playback can start.
     */
    private boolean started = false;
    private boolean videoReady = false;
	
    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }
    
    //-------------------------------------------------------------------------
    // Lifecylce callbacks
    //-------------------------------------------------------------------------
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("onCreate() - ").append(this);
        
        a("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        
        try {
            // The cast makes attaching fail with a ClassCastException naming the activity when it
            // does not implement PlaylistListener.
            this.callback = (PlaylistListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlayerFragmentCallback2");
        }
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to 0 when no player exists yet; onActivityCreated reads the value back into
        // resumePosition.
        outState.putInt("current-position", player != null ? player.d() : 0);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (savedInstanceState != null) {
            // A non-zero restored value makes the next startPlayback take the resume branch
            // instead of reloading the list.
            this.resumePosition = savedInstanceState.getInt("current-position");
        }
        
        if (this != null) {
            // Replaces the root view's params with MATCH_PARENT in both directions, then requests
            // a layout pass so the new size is applied.
            final View fillView = this.getView();
            final LinearLayout.LayoutParams layoutParams = 
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            
            fillView.setLayoutParams(layoutParams);
            fillView.requestLayout();
        }
    }
    
    //-------------------------------------------------------------------------
    // MediaResolver callbacks
    //-------------------------------------------------------------------------
    
    @Override
    public final void onVideosLoaded(final MediaResolver resolver,
                                     final Vector<Video> videos) {
        // This replaces the list and rebuilds videoIds right away, so indices match the new list.
        this.videos = videos;
        this.refreshVideoIds();
    }

    @Override
    public final void onLoadingChanged(final boolean isLoading) { }

    public final void onVideoLoadFailed() { }

    @Override
    public final void onVideoSelected(final Video video) {
        // If onStart already ran, playback starts now; otherwise the flag makes onStart start it.
        this.currentVideo = video;
        this.videoReady = true;
        
        if (this.started) {
            this.startPlayback();
        }
    }
    
    //-------------------------------------------------------------------------
    // YouTubePlayerListener callbacks
    //-------------------------------------------------------------------------
    
    @Override
    public final void a(final c_2 player,
                        final boolean wasRestored) {
        // Stores the player and hands this fragment to it as each implemented c_2 interface: d and
        // c_3 always, a_2 only when the config enables looping.
        this.player = player;
        this.player.f();
        this.player.a((c_2.d) this);

        // The launching intent must carry a PlayerConfig parcelable under this key; missing extras
        // or config throw a NullPointerException on the next lines.
        final Bundle intentExtras = 
            getActivity().getIntent().getExtras();
        final PlayerConfig playerConfig = 
            (PlayerConfig) intentExtras.getParcelable("com.eldelin.fuugo.core.extras.id.player.config");
        
        // The looping flag goes to b and its negation to a, so exactly one of the two calls
        // receives true.
        this.player.b(playerConfig.isLooping());
        this.player.a(!playerConfig.isLooping());
        
        if (playerConfig.isLooping()) {
            this.player.a((c_2.a_2) this);
        }

        this.player.a((c_2.c_3) this);
        
        // start playing unless this is a restored player
        if (!wasRestored && this.currentVideo != null) {
            // Covers a video selected before the player existed: startPlayback skipped loading
            // then because player was null, so the load happens here.
            this.loadCurrentVideo();
        }
    }
    
    /**
     * With result.a() true, the dialog from result.a(activity) is shown; otherwise result's text
     * is formatted into the error_player string and shown as a long toast.
     */
    @Override
    public final void a(final com.google.android.youtube.player.b_2 result) {
        new StringBuilder("onInitializationFailure() - ").append(result);
        
        if (result.a()) {
            result.a(this.getActivity()).show();
        } else {
            final String message = 
                String.format(getString(R.string.error_player), result.toString());
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
    
    //-------------------------------------------------------------------------
    // YouTubePlayer callbacks
    //-------------------------------------------------------------------------
    
    @Override
    public final void c(final boolean isFullscreen) {
        // The flag is ignored; the only effect is the onPlaylistLoaded notification to the host.
        this.callback.onPlaylistLoaded();
    }
    
    @Override
    public final void e_() {
        if (this.autoAdvance) {
            this.autoAdvance = false;
            
            // The neighbour is the next list position after the current video's, loaded from
            // offset 0.
            final int nextVideoIndex = this.findVideoIndex(this.currentVideo.getId()) + 1;
            
            // Example: with 3 videos and the current one at index 1, nextVideoIndex is 2 and is
            // loaded. At index 2 it is 3, equal to size, and is skipped. A current video missing
            // from the list gives -1 + 1 = 0, which the > 0 test rejects.
            if (this.player != null && nextVideoIndex > 0 && nextVideoIndex < this.videos.size()) {
                this.player.a(this.videoIds, nextVideoIndex, 0);
            }
        }
    }
    

    @Override
    public final void d_() { }

    @Override
    public final void e() { }

    @Override
    public final void f() { }

    @Override
    public final void n() { }
    
    //-------------------------------------------------------------------------
    // PlayerHost overrides
    //-------------------------------------------------------------------------
    
    @Override
    public final boolean isFullscreen() {
        return false;
    }
    
    @Override
    public final Fragment asFragment() {
        return this;
    }

    @Override
    public final int getCurrentTime() {
        return 0;
    }

    @Override
    public final int getDuration() {
        // Needs the player stored by a(c_2, boolean); before that the field is null and this call
        // throws.
        return this.player.e();
    }

    @Override
    public final void onFullscreenToggled(final boolean isFullscreen) { }

    @Override
    public final void onSeekStarted() { }

    @Override
    public final void onSeekCompleted(final int seekTime) { }

    @Override
    public final void pausePlayback() {
        if (this.player != null) {
            this.player.c();
        }
    }

    public final void playNext() {
        // Only moves currentVideo and notifies the host; the player is not touched here. Example:
        // at index 4 of 5 items the result is 5, which is out of range, so nothing changes.
        final int nextVideoIndex = this.findVideoIndex(this.currentVideo.getId()) + 1;
        if (nextVideoIndex <= 0 || nextVideoIndex >= this.videos.size()) { return; }
        
        this.currentVideo = this.videos.get(nextVideoIndex);
        this.callback.onItemLoaded(this.currentVideo);
    }

    public final void playPrevious() {
        // A current video that is not found gives -2, and index 0 gives -1; both return early. No
        // upper check is needed because findVideoIndex never exceeds size - 1.
        final int previousVideoIndex = this.findVideoIndex(this.currentVideo.getId()) - 1;
        if (previousVideoIndex < 0) { return; }
        
        this.currentVideo = this.videos.get(previousVideoIndex);
        this.callback.onItemLoaded(this.currentVideo);
    }

    @Override
    public final void setVideos(final Vector<Video> videos) {
        // Unlike onVideosLoaded, this path arms autoAdvance before it replaces the list.
        this.autoAdvance = true;
        
        this.videos = videos;
        this.refreshVideoIds();
    }

    @Override
    public final void onVideoCleared(final Video video) {
        // Only replaces currentVideo; the host is not notified, and neither the player nor
        // videoReady changes.
        this.currentVideo = video;
    }

    @Override
    public final void onVideoChanged(final Video video) { }

    @Override
    public final void onPlaying() { }

    @Override
    public final void onPaused() { }

    @Override
    public final void onStopped() { }

    @Override
    public final void onLoading() { }

    @Override
    public final void onBuffering() { }
	
    //-------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------
    
    @Override
    public final void onResume() {
        super.onResume();
    }
   
    @Override
    public final void onPause() {
        super.onPause();
        
        if (this.player != null) {
            // onStop clears videoReady, so this position is used only after a fresh
            // onVideoSelected leads to startPlayback, which then takes the resume branch if the
            // value is non-zero.
            this.resumePosition = this.player.d();
            new StringBuilder("... paused at: ").append(this.resumePosition);
        }
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        
        // resume playback if video is ready
        if (this.videoReady) {
            this.startPlayback();
        }
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        started = false;
        videoReady = false;
        
        // Uses the same key prefix plus YouTube id that loadCurrentVideo reads, so a later load
        // through a(c_2, boolean) starts from this position.
        if (saveProgressOnStop) {
            if (this.currentVideo != null && this.player != null) {
                final String progressKey = 
                    "com.eldelin.fuugo.core.preference.key.video.progress/" + this.currentVideo.getYouTubeId();
                this.saveVideoProgress(progressKey, this.player.d());
            }
        }
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        
        if (this.player != null) {
            this.player.a();
        }
    }
    
    //-------------------------------------------------------------------------
    // Helpers
    //-------------------------------------------------------------------------

    /**
     * Starts or resumes playback of the current video.
     */
    private void startPlayback() {
        // Rebuilt first so the ids passed to the player in loadCurrentVideo reflect videos as it
        // is now.
        this.refreshVideoIds();
        
        // clear video progress on start
        final String progressKey = "com.eldelin.fuugo.core.preference.key.video.progress/" + this.currentVideo.getYouTubeId();
        // This zero is written before loadCurrentVideo reads the same key, so a load reached
        // through this method always starts at offset 0.
        this.saveVideoProgress(progressKey, 0);
        
        if (this.player != null) {
            // Zero means onPause captured nothing and no position was restored from saved state.
            if (this.resumePosition == 0) {
                // the initial play action
                this.loadCurrentVideo();
            } else {
                // returning from the background
                new StringBuilder("... resuming from ").append(this.resumePosition);
                this.player.b();
            }
        }
    }

    /**
     * Loads the playlist into the player, starting at the current video and its saved progress.
     */
    private void loadCurrentVideo() {
        new StringBuilder("loadCurrentVideo() - videos: ").append(this.videoIds.size());
        
        for (final String videoId : this.videoIds) {
        }
        
        new StringBuilder("... current video: ").append(this.currentVideo)
                               .append(", YouTube id: ").append(this.currentVideo.getYouTubeId());
        
        // The index comes from videos but is applied to videoIds; the two line up because
        // refreshVideoIds builds one from the other in order.
        final int currentVideoIndex = this.findVideoIndex(this.currentVideo.getId());
        
        final String progressKey = "com.eldelin.fuugo.core.preference.key.video.progress/" + this.currentVideo.getYouTubeId();
        // This local shadows the field: the start offset comes from preferences, defaulting to 0,
        // not from the position captured in onPause.
        final int resumePosition = 
            this.getActivity().getPreferences(Context.MODE_PRIVATE).getInt(progressKey, 0);
        
        this.player.a(this.videoIds, currentVideoIndex, resumePosition);
        // Disarms autoAdvance so a later e_() does not advance past the video chosen here.
        this.autoAdvance = false;
        
        this.callback.onItemLoaded(this.currentVideo);
    }
    
    /**
     * Finds the index of the given playlist id.
     * @param playlistId in the current playlist
     * @return index or -1 if not found
     */
    private int findVideoIndex(final int playlistId) {
        // A linear scan comparing Video.getId() values, not YouTube ids; when ids repeat, the
        // first match wins.
        int result = -1;
        
        for (int i = 0; i < this.videos.size(); i++) {
            if (this.videos.get(i).getId() == playlistId) {
                result = i;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Builds a list of video ids for YouTube/player.
     */
    private void refreshVideoIds() {
        // Cleared and refilled in list order, so right after this call videoIds.get(i) is the
        // YouTube id of videos.get(i).
        this.videoIds.clear();
        
        for (final Video video : this.videos) {
            this.videoIds.add(video.getYouTubeId());
        }
    }
    
    /**
     * Records player progress for a given YouTube video id.
     * @param key of the YouTube id
     * @param startAt position to start at
     */
    private void saveVideoProgress(final String key, final int startAt) {
        final SharedPreferences.Editor prefsEditor = 
            this.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        
        // commit() writes to storage synchronously before returning, so the value is stored before
        // the caller continues.
        prefsEditor.putInt(key, startAt);
        prefsEditor.commit();
    }
    
}
