/*
 * Plays videos through a VideoPlayerView backed by the platform MediaPlayer, asking the host
 * callback to authorize each user-started playback. User starts and selections go through
 * authorization into the private startPlayback, which hands the video to the MediaResolver when
 * one is set or parses its quality URL itself, and either way reaches onUriResolved. onUriResolved
 * posts a setup step that requests audio focus, installs info, prepared, completion and error
 * listeners, sets the URI and configures the streamlyzer tracker. The listeners and
 * onVideoSelected share resolving, lastSelectedVideo, restartCount and errors, which they use to
 * drop stale preparations, restart after connectivity-type errors and report the errors gathered
 * so far. seekOffset links the seek methods to getTopOffset, which turns the player position into
 * a seek bar position.
 */
package com.eldelin.fuugo.coremobile.ui.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.account.PlayTracker;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.BaseActivity;
import com.eldelin.fuugo.coremobile.MobileApplication;
import com.eldelin.fuugo.coremobile.ui.GestureListeners;
import com.eldelin.fuugo.coremobile.ui.VideoPlayerView;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.content.model.pages.SectionBase;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.PlaybackCallback;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.ResolveCallback;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.utils.Error;
import com.caltelix.player.base.PlayerTracker;
import com.caltelix.player.state.PlayerProperties;

import java.util.Locale;
import java.util.Vector;

/**
 * Play a video with a standard MediaPlayer control.
 */
@Deprecated
public class NativePlayerFragment extends PlayerFragment implements MediaPlayer.OnSeekCompleteListener,
		VideoPlayerView.DurationListener, ResolveCallback {

	/**
	 * Upper bound for automatic restarts. With 2, restartCount goes 0 to 1 on the first qualifying
	 * error and 1 to 2 on the second, and the third fails the check 2 < 2, so the error dialog is
	 * shown instead.
	 */
	private static final int RESTART_MAX = 2;
	/**
	 * Counts automatic restarts since the last isSeekable reset. Only startPlayback called with
	 * isRestartSignificant true increments it.
	 */
	int restartCount = 0;

	VideoPlayerView videoView;
	TextView statusText;
	View loadingScreen;
	/**
	 * True from startPlayback or resumePlayback until onPause or pausePlayback; returned by
	 * isPlayable.
	 */
	private boolean playbackActive = false;
	Handler handler = new Handler();
	/**
	 * Errors gathered since the last isSeekable call; the error dialog receives the whole vector,
	 * so it lists every failure that led to giving up.
	 */
	Vector<Error> errors = new Vector<Error>();
	/**
	 * Optional resolver. When it is null, startPlayback plays the video's own quality URL
	 * directly.
	 */
	MediaResolver session = null;
	/**
	 * Video the user picked while a preparation was running. The prepared and error listeners
	 * compare its id with currentVideo to tell whether the player they hold is stale.
	 */
	Video lastSelectedVideo = null;
	/**
	 * True from setVideoURI until prepare, error, timeout, resolve error or pause. While it is
	 * true, onVideoSelected only records the pick and does not authorize it.
	 */
	boolean resolving = false;
	private String section = "INVALID";
	/**
	 * Milliseconds read by getTopOffset. Set by onSeekRequested and onSeekPosition, and reset to 0
	 * by each onUriResolved.
	 */
	private long seekOffset = 0;
	/**
	 * Exists only when PlayTracker is enabled; the prepared listener checks for null before
	 * scheduling it.
	 */
	PositionTracker positionTracker = null;
	private boolean unusedFlag = false;

	@Override
	public String toString() {
		return "NativePlayerFragment" + '@' + Integer.toHexString(hashCode())
				+ ", section=" + section;
	}

	public static NativePlayerFragment newInstance() {
		return new NativePlayerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_media_player,
				container, false);
		videoView = (VideoPlayerView) view
				.findViewById(R.id.video_frame_videoview);
		videoView.setFocusable(false);
		videoView.setGestureListener(GestureListeners.create(this));
		statusText = (TextView) view
				.findViewById(R.id.video_frame_textview);
		loadingScreen = view.findViewById(R.id.video_frame_loading_screen_root);
		// The fragment itself gets seek completions, which hide the loading screen and resume, and
		// duration changes.
		videoView.setOnSeekCompleteListener(this);
		videoView.setEventListener(this);
		if (PlayTracker.isEnabled()) {
			positionTracker = new PositionTracker();
		}
		restoreState(savedInstanceState);
		return view;
	}

	@Override
	public final void setPlayerListener(MediaResolver resolver) {
		new StringBuilder().append("setSession() - ").append(resolver).toString();
		// onStart registers this fragment as the resolver's callback only if a resolver is already
		// set at that moment.
		this.session = resolver;
	}

	@Override
	protected final void startPlayback(SectionBase section, final Video dest, final Vector<Video> videos) {
		this.section = section.toString();
		// The playlist goes to the resolver before authorization, so it is loaded whether or not
		// playback is then allowed.
		if (session != null) session.loadVideos(videos);

		callback.authorizePlayback(dest, new AuthorizationCallback() {
			@Override
			public final void onResult(AuthorizationResult result) {
				new StringBuilder().append("onAuthorized() - ").append(result).toString();
				// subscribed or free content may be played
				if (result == AuthorizationResult.SUBSCRIBED || result == AuthorizationResult.FREE) {
					// false marks a user start, which resets the restart counter and errors
					// instead of counting a restart.
					startPlayback(dest, false);
				} else {
					requestVerification(result, dest);
				}
			}
		});
	}

	@Override
	public final void restartPlayer(Video video, long position) {
		// Authorization is skipped here. currentVideo is restarted with isRestartSignificant true,
		// so this restart counts against RESTART_MAX.
		super.restartPlayer(video, position);
		startPlayback(currentVideo, true);
	}

	@Override
	public final void onDurationChanged(long duration) {
		updateDuration(duration);
	}

	/**
	 * Starts a video whose authorization is already settled. It releases any current player,
	 * records currentVideo and notifies the callback. It then either seeks to the last known
	 * position when restorePlayback is set, or obtains a URI from the resolver or from the video
	 * itself.
	 */
	private void startPlayback(Video video, boolean isRestartSignificant) {
		new StringBuilder().append("startPlayback() - ").append(video)
				.append(", auto restart: ").append(isRestartSignificant)
				.toString();
		playbackActive = true;
		if (isRestartSignificant) {
			restartCount++;
		} else {
			isSeekable();
		}
		statusText.setText("");
		// stop any playing media
		videoView.releasePlayer();
		// currentVideo is set before resolving so onUriResolved can drop answers that belong to an
		// older request.
		currentVideo = video;
		callback.onVideoStarted(video);
		// restorePlayback is a one-shot flag, cleared before use. In this branch no URI is
		// resolved and seekToLastKnownPosition takes over.
		if (restorePlayback) {
			restorePlayback = false;
			seekToLastKnownPosition();
		} else {
			if (this.session != null) {
				session.play(video);
			} else {
				// Without a resolver there is no PlaybackCallback, so the listeners skip their
				// onStart and onEnd calls.
				onUriResolved(video, Uri.parse(video.getQualityUrl().url), null);
			}
		}
	}

	/**
	 * Receives the playable URI for a video. It drops answers for a video that is no longer
	 * current and reports an empty URI as error 3032. Otherwise it may offer the video to a
	 * ChromeCaster activity and posts the local player setup to the handler.
	 */
	@Override
	public final void onUriResolved(final Video video, final Uri uri,
									 final PlaybackCallback playbackCallback) {
		new StringBuilder().append("onUriResolved() - ").append(video).append(", ")
				.append(uri.toString()).append(", seek offset: ").append(0).toString();
		// Identity comparison: an answer for any object other than the latest currentVideo is
		// ignored without a message.
		if (video != currentVideo) {
			new StringBuilder().append("... was cancelled by user. Current Video is: ").append(currentVideo).toString();
		} else if (uri.toString().isEmpty()) {
			errors.add(new Error("No url", 3032));
			messenger.showErrorDialog(this.getResources().getString(R.string.unable_to_play),
					"No url for " + video.getItem().getId(), errors);
			loadingScreen.setVisibility(View.GONE);
		} else {
			// Remote playback is offered only when the activity implements ChromeCaster, the app
			// is not in TV mode and the config flag is on. The local setup below runs in every
			// case.
			if (getActivity() instanceof ChromeCaster && !MobileApplication.isTvMode(getActivity())
					&& getResources().getBoolean(R.bool.cfg_chromecast_enabled)) {
				int currentPosition = playerControl.getCurrentPositionFromSeekBarAsMillis();
				((ChromeCaster) getActivity()).onReadyForRemotePlayback(video, uri, currentPosition, 0L);
			}
			// A new URI starts from the player's own position, so the previous seek offset is
			// cleared.
			seekOffset = 0;
			// onPause and onStop clear the handler's queue, so a setup that is still pending at
			// that point never runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AudioManager am = (AudioManager) getActivity()
							.getSystemService(Context.AUDIO_SERVICE);
					// The fragment is the focus listener. If focus is not granted, nothing is
					// prepared and only a message is shown.
					int result = am.requestAudioFocus(
							NativePlayerFragment.this,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								// On API 17 and up, the first rendered frame hides the loading
								// screen, signals start and resets the restart counter. Below API
								// 17, the prepared listener does this work.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
									// from API 17 on, the first rendered frame hides the loading screen
									loadingScreen.setVisibility(View.GONE);
									if (playbackCallback != null)
										playbackCallback.onStart();
									onVideoChanged();
									isSeekable();
									refreshControlsVideo();
								}
								// Buffering start and end toggle both the loading screen and the
								// tracker's buffering state.
								switch (what) {
									case MediaPlayer.MEDIA_INFO_BUFFERING_START:
										statusText.setText("");
										loadingScreen.setVisibility(View.VISIBLE);
										streamlyzer.tracker.requestBuffering();
										break;
									case MediaPlayer.MEDIA_INFO_BUFFERING_END:
										loadingScreen.setVisibility(View.GONE);
										streamlyzer.tracker.bufferingController.stopBuffering();
										break;
									default:
										break;
								}
								// Returning false reports the info event as not handled by this
								// listener.
								return false;
							}
						});
						videoView.setOnPreparedListener(new VideoPlayerView.PrepareListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								// Once preparation ends, the next onVideoSelected authorizes at
								// once instead of only recording the pick.
								resolving = false;
								boolean isCurrentVideoChanged = false;
								// If the user picked another video during preparation, this player
								// is not started. For example, currentVideo id 5 with
								// lastSelectedVideo id 7 is stale.
								if (lastSelectedVideo != null && lastSelectedVideo.getId() != currentVideo.getId()) {
									new StringBuilder().append("... prepared video: ").append(currentVideo).toString();
									new StringBuilder().append("... lastly selected video: ").append(lastSelectedVideo).toString();
									isCurrentVideoChanged = true;
								}
								if (!isCurrentVideoChanged) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // below API 17 the loading screen is hidden here
										loadingScreen.setVisibility(View.GONE);
										if (playbackCallback != null) playbackCallback.onStart();
										onVideoChanged();
									}
									// Cleared so that later prepare or error events are not
									// treated as stale.
									lastSelectedVideo = null;
									videoView.start();
									updateDuration(videoView.getDuration());
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
										refreshControlsVideo(); // from API 17 on this happens on MEDIA_INFO_VIDEO_RENDERING_START
									if (positionTracker != null) {
										// Removing first keeps a single tracking chain per
										// handler; its first run comes 5 s after start.
										handler.removeCallbacks(positionTracker);
										handler.postDelayed(positionTracker, 5000L);
									}
								} else {
									// In the stale case the loading screen is hidden and a failure
									// message is shown. The pick in lastSelectedVideo is not
									// started from here.
									if (lastSelectedVideo != null) {
										loadingScreen.setVisibility(View.GONE);
										messenger.showMessage(getString(R.string.message_failed));
									}
								}
							}

							@Override
							public void onPrepareTimeout() {
								// A timeout releases the player and shows a message without any
								// restart attempt.
								resolving = false;
								stopPlayback();
								loadingScreen.setVisibility(View.GONE);
								messenger.showMessage(getString(R.string.timeout));
							}
						});
						videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								// onEnd is signalled only when the resolver supplied a
								// PlaybackCallback.
								if (playbackCallback != null) playbackCallback.onEnd();
								// play the next video automatically unless the current item is protected
								if (!currentVideo.getItem().isProtected())
									playNext();
							}
						});
						videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
								new StringBuilder().append("onError() - what: ").append(what).append(", extra: ").append(extra).toString();
								resolving = false;
								boolean isCurrentVideoChanged = false;
								// Same staleness test as in onPrepared. In the stale case,
								// onVideoSelected is called again with the recorded pick, and
								// because resolving was just cleared it authorizes and plays it.
								if (lastSelectedVideo != null && lastSelectedVideo.getId() != currentVideo.getId()) {
									new StringBuilder().append("... prepared video: ").append(currentVideo).toString();
									new StringBuilder().append("... lastly selected video: ").append(lastSelectedVideo).toString();
									isCurrentVideoChanged = true;
								}
								if (!isCurrentVideoChanged) {
									String title = getString(R.string.unable_to_play);
									Context ctx = videoView.getContext();
									// Server died, timed out, IO and what == -38 produce the
									// connectivity reason; any other error produces the
									// malformed-data reason. The same four cases decide
									// auto-restart below.
									String subTitle = (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
											|| extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
											|| extra == MediaPlayer.MEDIA_ERROR_IO
											|| what == -38) ? ctx.getString(R.string.error_reason_bad_connectivity)
											: ctx.getString(R.string.error_reason_malformed_data);

									String whatStr="";
									// Builds the technical text line by line. For example, what
									// MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO (-1004) gives
									// "[MediaPlayer] Unknown error" and then "[UNHANDLED] -1004",
									// followed by the resolver's line when a resolver is set.
									switch (what) {
										case MediaPlayer.MEDIA_ERROR_UNKNOWN: whatStr = "[MediaPlayer] Unknown error";
											break;
										default: whatStr = "[MediaPlayer] "+what;
											break;
									}
									whatStr += "\n";
									String extraStr="";
									switch (extra) {
										case MediaPlayer.MEDIA_ERROR_MALFORMED: extraStr = "[MALFORMED] Bitstream is not conforming to the related coding standard or file spec.";
											break;
										case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: extraStr = "[UNSUPPORTED] Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
											break;
										case Integer.MIN_VALUE:  extraStr = "[UNKNOWN] This is most probably caused by illegal video encoding or too big video: "+Integer.MIN_VALUE;
											break;
										case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: extraStr = "[INVALID] Unable to play video: not valid for progressive playback.";
											break;
										default: extraStr = "[UNHANDLED] "+extra;
									}
									String message = whatStr + extraStr;
									if(session!=null){
										message += "\n";
										message += "[" + session.getTitle().toUpperCase(Locale.getDefault()) + "] " + session.getTimeLabel(what, extra);
									}
									if (streamlyzerSession != null)
										streamlyzerSession.onError(message);
									// Stored under code 3007 alongside earlier failures for the
									// dialog.
									Error e = new Error(title, subTitle, message, 3007);
									errors.add(e);
									new StringBuilder().append("canAutoRestart() - count: ").append(restartCount).append(", max: ").append(RESTART_MAX).toString();
									boolean isRestartSignificant = restartCount < RESTART_MAX
											&& (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
											|| extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
											|| extra == MediaPlayer.MEDIA_ERROR_IO
											|| what == -38);
									if (isRestartSignificant) {
										new StringBuilder().append("restart() - ").append(restartCount + 1).append("/").append(RESTART_MAX).toString();
										// true increments restartCount and keeps the collected
										// errors for the eventual dialog.
										startPlayback(currentVideo, true);
									} else {
										// When giving up, the dialog lists every collected error,
										// and isSeekable then resets the counter and list so the
										// next failure starts fresh.
										loadingScreen.setVisibility(View.GONE);
										messenger.showErrorDialog(getResources().getString(R.string.unable_to_play),
												getResources().getString(R.string.too_many_errors), errors);
										isSeekable();
									}

									// After this error the listener is detached, so further errors
									// from this player are not reported. A later onUriResolved
									// installs a new one.
									if (extra == Integer.MIN_VALUE) {
										if (videoView.isPlaying()) {
											videoView.releasePlayer();
										}
										videoView.setOnErrorListener(null);
									}
								} else {
									onVideoSelected(lastSelectedVideo);
								}
								// Returning true marks the error as handled, so MediaPlayer does
								// not also call the completion listener and no next video is
								// started.
								return true;
							}
						});
						// All listeners are installed before the URI is set, so they are in place
						// when preparation events arrive.
						videoView.setVideoURI(uri);
						loadingScreen.setVisibility(View.VISIBLE);
						resolving = true;

						//Streamlyzer SDK
						final BaseActivity baseActivity=(BaseActivity)getActivity();
						final Context context = baseActivity.getApplicationContext();
						String streamlyzerApiKey = context.getResources().getString(R.string.streamlyzer_key);
						if(streamlyzerApiKey != null && streamlyzerApiKey.length() > 0) {
							final String applicationName = context.getResources().getString(R.string.app_name);
							String applicationVersion = "Undefined";
							try {
								applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
							} catch (Exception e){/* the fallback version name is used */}

							Item streamlyzerItem = null;
							String user;
							try {
								// If findItemById throws, the item stays null and the user becomes
								// "Unknown". If only the authentication lookup throws, the item
								// found is kept.
								streamlyzerItem = baseActivity.findItemById(video.getId());
								user = ((MobileApplication)baseActivity.getApplication()).authConfig.provider.getAuthenticationId();
							} catch(Exception e) {
								user = "Unknown";
							}

							String server = "Undefined";
							try {
								// The host comes from the video's quality URL, not from the
								// resolved uri passed in.
								server = Uri.parse(video.getQualityUrl().url).getHost();
							} catch (Exception e){/* the fallback server name is used */}

							PlayerTracker player = streamlyzer.tracker;
							PlayerProperties playerProperties = new PlayerProperties()
									.setProperty("STLZ_MESSAGEFRONT_URL", context.getResources().getString(R.string.streamlyzer_url))
									.setProperty("customerKey", streamlyzerApiKey)
									.setProperty("userId", user)
									.setProperty("userEmail", user)
									.setProperty("platformName", "Android")
									.setProperty("applicationName", applicationName)
									.setProperty("applicationVersion", applicationVersion)
									.setProperty("playerPlatformVersion", "MediaPlayer")
									.setProperty("streamingServerName", server);

							if(streamlyzerItem != null) {
								// Live items are flagged "t" and also get channel id and name,
								// taken from the same textual id and title as the movie fields.
								boolean isLive = streamlyzerItem.getItemType() == Item.ItemType.LIVESTREAM;
								String name = streamlyzerItem.getMetadata(Item.MetadataKey.TITLE);
								playerProperties.setProperty("live", isLive?"t":"f")
										.setProperty("thumbnailImage", streamlyzerItem.getImageUrl( Item.ImageType.THUMBNAIL))
										.setProperty("movieId", streamlyzerItem.getMetadata(Item.MetadataKey.TEXTUAL_ID))
										.setProperty("movieName", name);
								if (isLive) {
									playerProperties.setProperty("liveChannelID", streamlyzerItem.getMetadata(Item.MetadataKey.TEXTUAL_ID))
											.setProperty("liveChannelName", name);
								}
							}
							// The configuration is applied before onLoadStart so that the load
							// start is reported with these properties.
							player.applyConfig(playerProperties);
							player.onLoadStart();
						}
					} else {
						// Without focus, resolving and the loading screen are left as they were.
						messenger.showMessage("Unable to get Audio Focus!");
					}
				}
			});
		}
	}

	@Override
	public final void stopPlayback() {
		videoView.releasePlayer();
		loadingScreen.setVisibility(View.GONE);
	}

	@Override
	public final void onPlaybackStart() {
		videoView.resetPlayer(false);
		videoView.handler.removeCallbacksAndMessages(null);
	}

	@Override
	public final void onPlaybackEnd() {
		videoView.openVideo();
	}

	/**
	 * Resets the automatic-restart counter and the error list. Called on user starts, on the first
	 * rendered frame or preparation, and after the error dialog.
	 */
	final void isSeekable() {
		restartCount = 0;
		errors.clear();
	}

	@Override
	protected final void onVideoSelected(final Video video) {
		new StringBuilder().append("requestPlayback() - ").append(video).toString();
		statusText.setText("");
		loadingScreen.setVisibility(View.VISIBLE);
		lastSelectedVideo = video;
		if (!resolving) {
			callback.authorizePlayback(video, new AuthorizationCallback() {
				@Override
				public final void onResult(AuthorizationResult result) {
					new StringBuilder().append("onAuthorized() - ").append(result).toString();
					// subscribed or free content may be played
					if (result == AuthorizationResult.SUBSCRIBED || result == AuthorizationResult.FREE) {
						startPlayback(video, false);
					} else {
						requestVerification(result, video);
					}
				}
			});
		}
	}

	@Override
	protected final void onPlaylistChanged() {
		if (videoView.isPlaying()) {
			streamlyzer.tracker.onPause();
			videoView.pause();
		} else {
			streamlyzer.tracker.onResume();
			videoView.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		new StringBuilder().append("onStart() - ").append(this).toString();
		// The callback stays registered between onStart and onStop.
		if (session != null) session.addCallback(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		new StringBuilder().append("onStop() - ").append(this).toString();
		if (session != null) session.removeCallback(this);
		try {
			streamlyzer.tracker.onStop(); // the tracker may already have been released
		} catch (NullPointerException e) {}
		// Pending setups and position-tracker posts are dropped before stopping, and the detached
		// listeners no longer call back into this fragment.
		handler.removeCallbacksAndMessages(null);
		videoView.stopPlayback();
		videoView.setOnErrorListener(null);
		videoView.setOnPreparedListener(null);
		videoView.setOnInfoListener(null);
		videoView.setOnCompletionListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		new StringBuilder().append("onResume() - ").append(this).toString();
		videoView.openVideo();
	}

	@Override
	public void onPause() {
		super.onPause();
		new StringBuilder().append("onPause() - ").append(this).toString();
		// Same teardown as onStop, and also clears resolving so the next selection authorizes at
		// once.
		playbackActive = false;
		handler.removeCallbacksAndMessages(null);
		videoView.stopPlayback();
		videoView.setOnErrorListener(null);
		videoView.setOnPreparedListener(null);
		videoView.setOnInfoListener(null);
		videoView.setOnCompletionListener(null);
		resolving = false;
	}

	@Override
	public final void onResolveError(Video video, int error, String subtitle,
			final String message) {
		// Installs an error listener that only clears resolving, so later player errors show no
		// dialog and start no restart until onUriResolved installs the full listener. Only the
		// message argument is shown to the user.
		handler.post(new Runnable() {
			@Override
			public void run() {
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						resolving = false;
						return true;
					}
				});
				resolving = false;
				messenger.showMessage(message);
			}
		});
	}

	@Override
	public final boolean isPlayable() {
		// Reflects the playbackActive flag, not the player's real state.
		return playbackActive;
	}

	@Override
	protected final void onSeekRequested(final Video video, long offset) {
		// The offset is stored only when a resolver is present. It feeds getTopOffset until the
		// next onUriResolved resets it.
		if (session != null) {
			new StringBuilder().append("... duration: ").append(video.getQualityUrl().param.duration).toString();
			new StringBuilder().append("... MediaPlayer position: ").append(videoView.getCurrentPosition()).toString();
			this.loadingScreen.setVisibility(View.VISIBLE);
			// Releases the player and shows loading. The stored offset then shifts getTopOffset.
			this.videoView.releasePlayer();
			this.seekOffset = offset;
		}
	}

	@Override
	protected final void onSeekPosition(long milisec) {
		loadingScreen.setVisibility(View.VISIBLE);
		videoView.pause();
		// A live-DVR position counts back from the live edge, the player's from the window's
		// start; the offset keeps the seek bar where the seek put it.
		QualityUrl qu = currentVideo.getQualityUrl();
		// Example: duration 3600000 and a requested position of 600000 store seekOffset 600000 and
		// seek to 3000000. getTopOffset then returns 3600000 - 600000 = 3000000.
		if (qu.hasParam() && qu.param.seekable) {
			seekOffset = milisec;
			milisec = qu.param.duration - milisec;
		}
		// Without a seekable param, the requested milliseconds go to the player unchanged,
		// narrowed to int.
		videoView.seekTo((int) milisec);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Pairs with the pause in onSeekPosition: loading is hidden and playback resumes.
		loadingScreen.setVisibility(View.GONE);
		videoView.start();
	}

	@Override
	protected final int getTopOffset() {
		if (currentVideo != null) {
			QualityUrl qu = currentVideo.getQualityUrl();
			if (qu.hasParam()) {
				if (qu.param.seekable) {
					return (int) qu.param.duration - (int) seekOffset;
				} else {
					if (qu.param.seekType == PlayerParam.SeekType.NATIVE) {
						return videoView.getCurrentPosition();
					} else {
						// on android 4.4.4 MediaPlayer CurrentPosition doesn't count seekOffset while others do
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.equals("4.4.4")) {
							return videoView.getCurrentPosition();
						}
						return videoView.getCurrentPosition() + (int) seekOffset;
					}
				}
			}
		}
		return videoView.getCurrentPosition();
	}

	@Override
	protected final boolean isCompactMode() {
		// Compact mode is on exactly while the view is playing.
		return videoView.isPlaying();
	}

	/**
	 * Every 5 s, adds a play event for the current URL when the position has moved and is not 0,
	 * then schedules itself again. For example, positions 0, 5000 and 5000 produce one event, on
	 * the second run. The chain stops only when the handler's queue is cleared in onPause or
	 * onStop.
	 */
	final class PositionTracker implements Runnable {
		private int lastPosition = -1;

		@Override
		public final void run() {
			int newPosition = videoView.getCurrentPosition();
			if (currentVideo != null
					&& lastPosition != newPosition
					&& newPosition != 0) {
				PlayTracker.getInstance().addPlayEvent(currentVideo.getQualityUrl().url);
			}
			lastPosition = newPosition;
			handler.postDelayed(this, 5000L);
		}
	}

	/**
	 * Only clears the flag read by isPlayable; the player itself is not paused.
	 */
	public final void pausePlayback() {
		playbackActive = false;
	}

	/**
	 * Only sets the flag read by isPlayable; the player itself is not started.
	 */
	public final void resumePlayback() {
		playbackActive = true;
	}
}
