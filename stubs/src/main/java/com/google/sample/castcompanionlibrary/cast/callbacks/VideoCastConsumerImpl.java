// Stand-in for the Cast Companion Library's VideoCastConsumerImpl: an IVideoCastConsumer that ignores every event.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl implements IVideoCastConsumer {
	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectivityRecovered() {
	}

	@Override
	public void onFailed(int resourceId, int statusCode) {
	}

	@Override
	public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
	}

	@Override
	public void onApplicationDisconnected(int errorCode) {
	}

	@Override
	public void onApplicationStatusChanged(String appStatus) {
	}

	@Override
	public void onApplicationStopFailed(int errorCode) {
	}

	@Override
	public void onRemoteMediaPlayerStatusUpdated() {
	}

	@Override
	public void onRemoteMediaPlayerMetadataUpdated() {
	}
}
