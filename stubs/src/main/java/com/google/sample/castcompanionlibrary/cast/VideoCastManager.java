// Stand-in for the Cast Companion Library's VideoCastManager, joined to one in-process cast device: a receiver that keeps the media, position and play state it is given and reads the stream's playlist for its length (no renderer).
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.widgets.IMiniController;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class VideoCastManager implements MiniController.OnMiniControllerChangedListener {
	public static final int FEATURE_DEBUGGING = 1;
	public static final int FEATURE_LOCKSCREEN = 2;
	public static final int FEATURE_NOTIFICATION = 4;

	private static VideoCastManager instance;

	private final String applicationId;
	private final Class<?> targetActivity;
	/** The device answers later, on the main thread, as a real one does over the network. */
	private final Handler device = new Handler(Looper.getMainLooper());
	private final Set<IVideoCastConsumer> consumers = new CopyOnWriteArraySet<>();
	private final Set<IMiniController> miniControllers = new CopyOnWriteArraySet<>();
	private Context application;
	private boolean stopOnDisconnect = true;
	private int uiCounter;
	private boolean connected;
	private int sessions;

	// the receiver: its media, state and position (the position was taken at "since")
	private boolean applicationRunning;
	private MediaInfo media;
	private int state = MediaStatus.PLAYER_STATE_IDLE;
	private int idleReason = MediaStatus.IDLE_REASON_NONE;
	private long position;
	private long since;
	private long duration;

	private VideoCastManager(String applicationId, Class<?> targetActivity) {
		this.applicationId = applicationId;
		this.targetActivity = targetActivity;
	}

	/**
	 * The context and data namespace are ignored here, whereas the library keeps the context and
	 * uses the namespace for a custom data channel; a later call returns the first instance
	 * unchanged, as the library's does.
	 */
	public static synchronized VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
		if (instance == null) {
			instance = new VideoCastManager(applicationId, targetActivity);
		}
		return instance;
	}

	/** Notifications, lock-screen controls and debug logging: the stand-in has none of them. */
	public void enableFeatures(int features) {
	}

	/** The stand-in opens no route dialogs; a new application (a new process) starts without a session. */
	public void setContext(Context context) {
		if (context.getApplicationContext() != application) {
			application = context.getApplicationContext();
			connected = applicationRunning = false;
			media = null;
			state = MediaStatus.PLAYER_STATE_IDLE;
			idleReason = MediaStatus.IDLE_REASON_NONE;
			consumers.clear();
			miniControllers.clear();
		}
	}

	public void clearContext(Context context) {
	}

	public void setStopOnDisconnect(boolean stopOnDisconnect) {
		this.stopOnDisconnect = stopOnDisconnect;
	}

	/**
	 * The count only changes here; the library also starts route discovery when the count rises
	 * from zero and stops it once the count falls back to zero.
	 */
	public void incrementUiCounter() {
		uiCounter++;
	}

	public void decrementUiCounter() {
		uiCounter--;
	}

	public void addVideoCastConsumer(IVideoCastConsumer consumer) {
		if (consumer != null) {
			consumers.add(consumer);
		}
	}

	public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
		consumers.remove(consumer);
	}

	public void addMiniController(IMiniController miniController) {
		miniController.setOnMiniControllerChangedListener(this);
		miniControllers.add(miniController);
		if (connected) {
			update(miniController);
		}
	}

	public void removeMiniController(IMiniController miniController) {
		miniControllers.remove(miniController);
	}

	/** The route button: the one device there is, so a tap connects to it, a second tap disconnects. */
	public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		if (item != null) {
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					if (connected) {
						disconnect();
					} else {
						connect();
					}
					return true;
				}
			});
		}
		return item;
	}

	public boolean isConnected() {
		return connected;
	}

	public int getPlaybackStatus() {
		return state;
	}

	public int getIdleReason() {
		return idleReason;
	}

	public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return media;
	}

	public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return media != null && (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED
				|| state == MediaStatus.PLAYER_STATE_BUFFERING);
	}

	public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return currentPosition();
	}

	/** Known once the device has read the stream's playlist (0 before, or when it cannot be read). */
	public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return duration;
	}

	public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
			throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		this.media = media;
		duration = readDuration(media);
		device.post(new Runnable() {
			@Override
			public void run() {
				for (IVideoCastConsumer consumer : consumers) {
					consumer.onRemoteMediaPlayerMetadataUpdated();
				}
			}
		});
		setStatus(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, position);
	}

	public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		setStatus(state, idleReason, position);
	}

	public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, currentPosition());
	}

	/** Pauses buffered media and stops a live stream; anything loaded but not playing plays on. */
	@Override
	public void onPlayPauseClicked(View view) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		if (state == MediaStatus.PLAYER_STATE_PLAYING) {
			if (media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE) {
				stop();
			} else {
				setStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, currentPosition());
			}
		} else if (media != null) {
			setStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, currentPosition());
		}
	}

	@Override
	public void onTargetActivityInvoked(Context context) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		if (targetActivity != null) {
			// The intent carries no extras here, whereas the library adds the current media
			// information to it for the target activity to read.
			context.startActivity(new Intent(context, targetActivity));
		}
	}

	@Override
	public void onFailed(int resourceId, int statusCode) {
		for (IVideoCastConsumer consumer : consumers) {
			consumer.onFailed(resourceId, statusCode);
		}
	}

	private void connect() {
		connected = true;
		final boolean launched = !applicationRunning;
		applicationRunning = true;
		final String sessionId = applicationId + "-" + (++sessions);
		device.post(new Runnable() {
			@Override
			public void run() {
				for (IVideoCastConsumer consumer : consumers) {
					consumer.onConnected();
				}
				for (IVideoCastConsumer consumer : consumers) {
					consumer.onApplicationConnected(new ApplicationMetadata(applicationId), sessionId, launched);
				}
			}
		});
		if (media != null) {
			setStatus(state, idleReason, currentPosition());
		}
	}

	private void disconnect() {
		if (stopOnDisconnect) {
			position = currentPosition();
			state = MediaStatus.PLAYER_STATE_IDLE;
			idleReason = MediaStatus.IDLE_REASON_CANCELED;
			applicationRunning = false;
		}
		connected = false;
		device.post(new Runnable() {
			@Override
			public void run() {
				for (IVideoCastConsumer consumer : consumers) {
					consumer.onDisconnected();
				}
				// the library hides its mini controllers once no session is left to steer
				for (IMiniController miniController : miniControllers) {
					if (miniController instanceof View) {
						((View) miniController).setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/** As a receiver does on loading, fetches the HLS playlist and adds up its segments' lengths (#EXTINF:<seconds>,). */
	private static long readDuration(MediaInfo loaded) {
		long total = 0L;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(loaded.getContentId()).openStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.startsWith("#EXTINF:")) {
					// A line "#EXTINF:9.5,title" adds 9500 ms; any unreadable length or a failed
					// fetch makes the whole duration 0, not a partial sum.
					total += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
				}
			}
		} catch (IOException | RuntimeException e) {
			total = 0L;
		}
		return total;
	}

	/**
	 * Only NoConnectionException is thrown here, since this device never suspends; the library
	 * throws TransientNetworkDisconnectionException while a suspended connection is being
	 * recovered.
	 */
	private void checkConnectivity() throws NoConnectionException {
		if (!connected) {
			throw new NoConnectionException("not connected to a cast device");
		}
	}

	private long currentPosition() {
		return state == MediaStatus.PLAYER_STATE_PLAYING ? position + SystemClock.uptimeMillis() - since : position;
	}

	/** A command takes effect when the receiver reports its new status, a moment later. */
	private void setStatus(final int newState, final int newIdleReason, final long newPosition) {
		device.post(new Runnable() {
			@Override
			public void run() {
				state = newState;
				idleReason = newIdleReason;
				position = newPosition;
				since = SystemClock.uptimeMillis();
				for (IMiniController miniController : miniControllers) {
					update(miniController);
				}
				for (IVideoCastConsumer consumer : consumers) {
					consumer.onRemoteMediaPlayerStatusUpdated();
				}
			}
		});
	}

	private void update(IMiniController miniController) {
		if (media == null) {
			return;
		}
		MediaMetadata metadata = media.getMetadata();
		miniController.setStreamType(media.getStreamType());
		if (metadata != null) {
			miniController.setTitle(metadata.getString(MediaMetadata.KEY_TITLE));
			if (!metadata.getImages().isEmpty()) {
				miniController.setIcon(metadata.getImages().get(0).getUrl());
			}
		}
		miniController.setPlaybackStatus(state, idleReason);
	}
}
