// Stand-in for the Cast Companion Library's IMiniController: a small view showing and steering the cast session.
package com.google.sample.castcompanionlibrary.widgets;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IMiniController {
	void setOnMiniControllerChangedListener(MiniController.OnMiniControllerChangedListener listener);

	void setStreamType(int streamType);

	void setIcon(Bitmap bitmap);

	void setIcon(Uri uri);

	void setTitle(String title);

	void setSubTitle(String subTitle);

	void setPlaybackStatus(int state, int idleReason);

	boolean isVisible();
}
