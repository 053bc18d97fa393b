// Stand-in for the Cast Companion Library's IVideoCastConsumer: the events a cast session reports to the app.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public interface IVideoCastConsumer {
	void onConnected();

	void onDisconnected();

	void onConnectionSuspended(int cause);

	void onConnectivityRecovered();

	void onFailed(int resourceId, int statusCode);

	void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

	void onApplicationDisconnected(int errorCode);

	void onApplicationStatusChanged(String appStatus);

	void onApplicationStopFailed(int errorCode);

	void onRemoteMediaPlayerStatusUpdated();

	void onRemoteMediaPlayerMetadataUpdated();
}
