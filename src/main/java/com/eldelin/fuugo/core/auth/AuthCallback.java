package com.eldelin.fuugo.core.auth;

/**
 * The outcome of a TokenAuthorizer: a result, the user's exit, or a failed request.
 */
public interface AuthCallback {
	void onResult(boolean authorized);

	void onCancelled();

	void onNetworkError();
}
