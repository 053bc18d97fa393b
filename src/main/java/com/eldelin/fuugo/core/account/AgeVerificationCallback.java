package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.auth.AuthorizationResult;

/**
 * The outcome of an age check; callers implement it as onResult or onVerificationResult.
 */
public interface AgeVerificationCallback {
	default void onResult(AuthorizationResult result) {
		onVerificationResult(result);
	}

	default void onVerificationResult(AuthorizationResult result) {
	}
}
