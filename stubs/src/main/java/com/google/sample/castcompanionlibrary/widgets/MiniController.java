// Stand-in for the Cast Companion Library's MiniController: the app draws its own controller and uses only this listener.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.view.View;

import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

public class MiniController {
	public interface OnMiniControllerChangedListener {
		void onPlayPauseClicked(View view) throws CastException, TransientNetworkDisconnectionException, NoConnectionException;

		void onTargetActivityInvoked(Context context) throws TransientNetworkDisconnectionException, NoConnectionException;

		void onFailed(int resourceId, int statusCode);
	}
}
