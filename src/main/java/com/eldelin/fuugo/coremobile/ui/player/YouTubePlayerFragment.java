/*
 * Fragment that plays a list of Video items through an embedded player held in the player field
 * and shows a gallery, an info view and optional sharing buttons around it. Callers hand over a
 * section, a current video and a list through startWhenReady, and whichever of that call and
 * onStart comes second runs initSection. initSection fills the gallery, rebuilds the videoIds list
 * that parallels videos and, if a player is already held, loads the current video. The a(player,
 * wasRestored) override stores the player, registers this fragment on it and loads the current
 * video. Gallery selections and the b and j overrides move currentVideo and report each change to
 * the hosting activity, which must implement PlayerFragmentCallback.
 */
package com.eldelin.fuugo.coremobile.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldelin.fuugo.core.utils.ShareText;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.LoadMoreListener;
import com.eldelin.fuugo.coremobile.ui.curtain.VideoInfoView;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.Video;

import java.util.Vector;

/**
 * A wrapper to YouTube player.
 */
@Deprecated
public final class YouTubePlayerFragment extends com.google.android.youtube.player.d implements PlayerView,
        com.google.android.youtube.player.c_2.a_2, com.google.android.youtube.player.c_2.b_2,
        com.google.android.youtube.player.c_2.c_3, com.google.android.youtube.player.c_2.d {

    /**
     * Takes no arguments; settings arrive later through setPlayerSettings and content through
     * startWhenReady.
     */
    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    /**
     * Null until the a(player, wasRestored) override stores it; every other use either checks for
     * null or runs only from a caller that just did.
     */
    com.google.android.youtube.player.c_2 player = null;

    GallerySectionLayout gallerySection;
    VideoInfoView videoInfoView;

    private View curtainView;
    private ImageButton twitterButton;
    private ImageButton facebookButton;
    private ImageButton shareButton;

    PlayerFragmentCallback callback;

    private Section section;

    Video currentVideo = null;
    /**
     * Index i in videos and in videoIds must name the same video, so each replacement of videos is
     * followed by rebuildVideoIds before the ids are used again, as setPlaylist and initSection
     * do.
     */
    Vector<Video> videos = new Vector<>();
    Vector<String> videoIds = new Vector<>();

    /**
     * Set by setPlaylist and cleared each time a list is passed to the player; e_ consumes it to
     * pass the ids starting just after the current video.
     */
    boolean needsReload = false;
    /**
     * Read in onActivityCreated and in the a(player, wasRestored) override, so setPlayerSettings
     * must run before those to take effect.
     */
    private boolean showCurtain = true;
    private boolean showGallery = true;

    /**
     * Filled from player.d() in onPause or from the saved state. A nonzero value makes initSection
     * take the player.b() branch instead of loading the current video, and startWhenReady sets it
     * back to 0 when the section or video changes.
     */
    private int savedPosition = 0;

    /**
     * When true, onStop writes player.d() to the activity's preferences under a per-YouTube-id
     * key, and loadCurrentVideo reads that key back.
     */
    private boolean rememberProgress = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("onCreate() - ").append(this);
        // The key string and this fragment are passed to the inherited a method.
        String apiKey = "YOUR_YOUTUBE_API_KEY";

        a(apiKey, this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {		
        super.onSaveInstanceState(outState);
        // Saved under "current-position", read back in onActivityCreated; 0 is stored when no
        // player is held yet.
        outState.putInt("current-position", player != null ? player.d() : 0);
	}

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a recreated fragment has a Bundle, so otherwise savedPosition keeps whatever
        // onPause last recorded.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("current-position");
        }

        // These views come from the activity's layout, not this fragment's own view, so the
        // hosting layout must contain these ids. videoInfoView must be found before the buttons
        // are looked up inside it.
        curtainView = getActivity().findViewById(R.id.curtain);

        videoInfoView = (VideoInfoView) getActivity().findViewById(R.id.video_info_root);

        twitterButton = (ImageButton) videoInfoView.findViewById(R.id.button_twitter);
        facebookButton = (ImageButton) videoInfoView.findViewById(R.id.button_facebook);
        shareButton = (ImageButton) videoInfoView.findViewById(R.id.button_share_chooser);

        getActivity().getApplication();
        // The buttons are shown and wired only when the sharing flag is set. Each click reads the
        // gallery's selected item at click time and does nothing while no callback is attached.
        if (getResources().getBoolean(R.bool.cfg_sharing_enabled)) {
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.showToast(ShareText.getShareText(getActivity(), gallerySection.getSelectedMediaItem()));
                    }
                }
            });

            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.showDialog(ShareText.getShareLink(getActivity(), gallerySection.getSelectedMediaItem()));
                    }
                }
            });

            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.showSnackbar(ShareText.getShareText(getActivity(), gallerySection.getSelectedMediaItem()));
                    }
                }
            });
        }

        gallerySection = (GallerySectionLayout) getActivity().findViewById(R.id.video_selector_fullscreen);
        {
            // The integer resource is a percentage, so a value of 40 gives an alpha of 0.4f.
            final float unselectedAlpha = getResources().getInteger(R.integer.gallery_unselected_alpha) / 100f;

            gallerySection.setUnselectedAlpha(unselectedAlpha);
            gallerySection.setBackgroundResource(R.drawable.background_player_control_video_selector);
            gallerySection.hideTitle();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gallerySection.setLayoutParams(lp);
        }

        // showCurtain comes from isSubtitles in setPlayerSettings; when it is false, both the
        // curtain and the info view are hidden.
        if (!showCurtain) {
            curtainView.setVisibility(View.GONE);
            videoInfoView.setVisibility(View.GONE);
        }

        if (showGallery) {
            gallerySection.setMediaItemSelectionListener(new SectionView.MediaItemSelectionListener() {

                @Override
                public void onItemSelected(Item item) {
                    // findIndexById gives -1 for an unknown id, and the check below then makes the
                    // selection a no-op, as does a missing player.
                    int index = findIndexById(item.getId());

                    if (player != null && index >= 0) {
                        // Cleared so that a following e_ call does not pass the list a second time
                        // after this explicit choice.
                        needsReload = false;

                        currentVideo = videos.get(index);
                        callback.onVideoChanged(currentVideo);

                        // Passes the full id list, the selected index and a start value of 0 to
                        // the player.
                        player.a(videoIds, index, 0);

                        Video video = null;

                        // Matches the same first id as findIndexById did, so a found video is the
                        // object just stored in currentVideo.
                        for (Video v: videos) {
                            if (v.getId() == item.getId()) {
                                video = v;
                                break;
                            }
                        }

                        if (video == null) {
                            new StringBuilder("findVideoByMediaItem() - WARNING - unable to find Video for: ").append(item).append(", videos: ").append(videos);
                        }

                        videoInfoView.setVideo(video);
                    }
                }
            });

            gallerySection.setLoadMoreListener(new LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Asking the gallery for more items only makes the activity hide its controls.
                    callback.hideControls();
                }
            });
        } else {
            gallerySection.setVisibility(View.GONE);
        }

        // Stretches the fragment's own root view to fill its parent in both directions with
        // LinearLayout params.
        if (this != null) {
            View v = getView();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(lp);
            v.requestLayout();
        }
    }

    @Override
    public final void a(com.google.android.youtube.player.c_2 player, boolean wasRestored) {
        this.player = player;

        // Without a gallery it calls b(false) and a(true); with a gallery it calls f(), registers
        // as the d listener and calls b(true). onResume repeats a(true) for the no-gallery case.
        if (!showGallery) {
            this.player.b(false);
            this.player.a(true);
        } else {
            this.player.f();
            this.player.a((com.google.android.youtube.player.c_2.d) this);
            this.player.b(true);
        }

        this.player.a((com.google.android.youtube.player.c_2.c_3) this);
        this.player.a((com.google.android.youtube.player.c_2.a_2) this);

        if (!wasRestored) {                     // if not restored state
            if (currentVideo != null) {
                loadCurrentVideo();
            }
        }
    }

    @Override
    public final void a(com.google.android.youtube.player.b_2 result) {
        new StringBuilder("onInitializationFailure() - ").append(result);

        if (result.a()) {
            result.a(getActivity()).show();
        } else {
            final String message = String.format(getString(R.string.error_player), result.toString());
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void requestPlayback(int index) {

    }

    @Override
    public final void startWhenReady(Section section, Video currentVideo, Vector<Video> videos) {
        // The reset happens only when a video was already set and the section or video is a
        // different object, compared by reference. On a first call, a restored position such as
        // 5000 is therefore kept and leads initSection into its player.b() branch.
        if (this.currentVideo != null && (section != this.section || currentVideo != this.currentVideo)) {
            savedPosition = 0;
        }
        this.section = section;
        this.currentVideo = currentVideo;
        this.videos = videos;

        // This is a two-flag handshake with onStart. onStop clears both flags, so after every stop
        // the section must be supplied again before initSection runs.
        sectionReady = true;
        if (started) {
            initSection();
        }
    }

    private boolean started = false;
    private boolean sectionReady = false;

    /**
     * Needs gallerySection from onActivityCreated. It also rebuilds videoIds, because
     * startWhenReady replaced videos without doing so.
     */
    private void initSection() {
        gallerySection.setSection(section);
        gallerySection.start();

        rebuildVideoIds();

        if (player != null) {
            // 0 means a fresh load at the stored or zero progress. Any other value calls
            // player.b() without passing the list.
            if (savedPosition == 0) {
                loadCurrentVideo();
            } else {
                new StringBuilder("... resuming from ").append(savedPosition);
                player.b();
            }
        }
    }

    /**
     * Linear scan returning the first index with a matching id, or -1; callers treat a negative
     * result as not in the list.
     */
    private int findIndexById(int id) {
        int index = -1;

        for (int i = 0; i < videos.size(); i++) {
            Video v = videos.get(i);

            if (v.getId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        if (sectionReady) {
            initSection();
        }
    }

    @Override
    public final Section getMediaSection() {
        return gallerySection.getSection();
    }

    /**
     * Callers guarantee that currentVideo and player are non-null. A video with an empty YouTube
     * id loads nothing. start can be -1 if currentVideo is not in videos.
     */
    private void loadCurrentVideo() {
        new StringBuilder("loadCurrentVideo() - videos: ").append(videoIds.size());

        for (String test: videoIds) {
        }

        new StringBuilder("... current video: ").append(currentVideo).append(", YouTube id: ").append(currentVideo.getYoutubeId());

        if (!currentVideo.getYoutubeId().isEmpty()) {
            int start = findIndexById(currentVideo.getId());

            {
                // The same key that onStop writes. Without a stored value, playback starts at 0.
                String key = "com.eldelin.fuugo.core.preference.key.video.progress/" + currentVideo.getYoutubeId();
                SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

                int ms = prefs.getInt(key, 0);
                player.a(videoIds, start, ms);

                needsReload = false;
            }

            // Moves the gallery focus to the same index that was passed to the player, keeping the
            // two in step.
            gallerySection.setFocusToIndex(start);

            videoInfoView.setVideo(currentVideo);
        }
    }

    private void rebuildVideoIds() {
        // Clears and refills in the order of videos, keeping the index correspondence.
        videoIds.clear();
        for (Video v: videos) {
            videoIds.add(v.getYoutubeId());
        }
    }

    /**
     * true hides all three overlays and false shows them.
     */
    public final void setControlsEnabled(boolean enabled) {
        if (enabled) {
            curtainView.setVisibility(View.GONE);
            gallerySection.setVisibility(View.GONE);
            videoInfoView.setVisibility(View.GONE);
        } else {
            curtainView.setVisibility(View.VISIBLE);
            gallerySection.setVisibility(View.VISIBLE);
            videoInfoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void b() {
        // The neighbour is the previous video in the list.
        int index = videos.indexOf(currentVideo) - 1;
        currentVideo = videos.get(index);

        callback.onVideoChanged(currentVideo);
        videoInfoView.setVideo(currentVideo);
    }

    @Override
    public final void j() {
        // The neighbour is the next video in the list.
        int index = videos.indexOf(currentVideo) + 1;
        currentVideo = videos.get(index);

        callback.onVideoChanged(currentVideo);
        videoInfoView.setVideo(currentVideo);
    }

    @Override
    public final void e_() {
        if (needsReload) {
            needsReload = false;

            // One past the current video's position. If the current video is at 2 of 5, index 3 is
            // passed. If it is the last one, 5 is not below 5 and nothing happens. If it is
            // missing, -1 + 1 = 0 fails the index > 0 check.
            int index = findIndexById(currentVideo.getId()) + 1;

            if (player != null && index > 0 && index < videos.size()) {
                player.a(videoIds, index, 0);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Repeats the a(true) call made in the a(player, wasRestored) override for the no-gallery
        // case.
        if (player != null && !showGallery) {
            player.a(true);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (player != null) {
            // Recorded so that the next initSection picks its nonzero branch.
            savedPosition = player.d();

            new StringBuilder("... paused at: ").append(savedPosition);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Resetting both flags forces a fresh startWhenReady and onStart pair before initSection
        // runs again.
        started = false;
        sectionReady = false;

        gallerySection.reset();

        if (rememberProgress && currentVideo != null && player != null) {
            String key = "com.eldelin.fuugo.core.preference.key.video.progress/" + currentVideo.getYoutubeId();

            int progress = player.d();

            // commit writes synchronously, so the value is stored before onStop returns.
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putInt(key, progress);
            editor.commit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Calls a() on the player when the fragment is destroyed.
            player.a();
        }
    }

    @Override
    public final void updateViews(Video video, Vector<Video> videos) {

    }

    @Override
    public final int getPlaybackPosition() {
        // Always 0, whatever the player reports; onSaveInstanceState and onPause read player.d()
        // directly instead.
        return 0;
    }

    @Override
    public final void setLoading(boolean loading) {

    }

    @Override
    public final void restartPlayer(Video video, long position) {

    }

    @Override
    public final Fragment asFragment() {
        return this;
    }

    @Override
    public final void onPlaybackStart() {
        if (player != null) {
            // Playback start and end map to player.c() and player.b().
            player.c();
        }
    }

    @Override
    public final void onPlaybackEnd() {
        if (player != null) {
            player.b();
        }
    }

    @Override
    public final void setPlaylist(Vector<Video> videos) {
        // Setting the flag makes the next e_ call pass the new ids starting after the current
        // video.
        needsReload = true;
        this.videos = videos;
        rebuildVideoIds();

        gallerySection.updateItems();
    }

    @Override
    public final void setPlayerSettings(PlayerSettings config) {
        // showCurtain comes from isSubtitles, showGallery from isVisible and rememberProgress from
        // isMonitoring.
        showCurtain = config.config.isSubtitles();
        showGallery = config.config.isVisible();

        rememberProgress = config.config.isMonitoring();
    }

    @Override
    public final void setPlayerListener(MediaResolver listener) {

    }

    @Override
    public final void setPlayerOptions(PlayerOptions options) {

    }

    @Override
    public final void setSeekable(boolean seekable) {

    }

    @Override
    public final void onAttach(Activity activity) {
        // onAttach runs before onCreate, so callback is set before any listener or player override
        // can use it.
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            callback = (PlayerFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PlayerFragmentCallback");
        }
    }

    @Override
    public final void onEpgButtonClick() {

    }

    @Override
    public final void stopPlayback() {

    }

    @Override
    public final void activate() {

    }

    @Override
    public final void deactivate() {

    }

    @Override
    public final boolean isBuffering() {
        // Always false for this player.
        return false;
    }

    @Override
    public final void onControlsShown() {

    }

    @Override
    public final void onControlsHidden() {

    }
}
