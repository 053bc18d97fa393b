package com.eldelin.fuugo.core.auth;

import android.app.Activity;
import android.content.Context;

/**
 * A device check run before the app starts; it answers through the callback.
 */
public interface TokenAuthorizer {
	void authorize(Context context, AuthCallback callback);

	default void authenticate(Activity activity, AuthCallback callback) {
		authorize(activity, callback);
	}
}
