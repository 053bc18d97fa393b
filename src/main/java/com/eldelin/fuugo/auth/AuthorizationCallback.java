package com.eldelin.fuugo.auth;

/**
 * Receives the outcome of an authorization.
 */
public interface AuthorizationCallback {
	void onResult(AuthorizationResult result);
}
