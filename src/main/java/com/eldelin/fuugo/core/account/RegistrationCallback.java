package com.eldelin.fuugo.core.account;

import com.eldelin.fuugo.utils.http.HttpResponse;

/**
 * Hears the CSM's answer to a push registration; the request that sent it is kept for the log.
 */
public final class RegistrationCallback implements HttpResponse.RequestListener {
	final CsmRequest request;

	public RegistrationCallback(CsmRequest request) {
		this.request = request;
	}

	@Override
	public void onFinished(HttpResponse response, boolean success) {
		// the id is stored locally whatever the CSM answers; a failed send is retried at the next start
	}
}
