/*
 * Authorizes the device by asking a server about its network addresses, with no user input. If the
 * stored "authorized" flag is already true, it reports success at once. Otherwise it builds one
 * candidate URL per non-empty interface address, the prefix followed by the address hash, and
 * requests the candidates one after another. The first reply equal to the success token stores the
 * flag and reports true. Any other outcome drops that candidate and moves to the next, and once
 * none remain the result is false.
 */
package com.eldelin.fuugo.core.auth;

import android.content.SharedPreferences;
import android.content.Context;
import android.preference.PreferenceManager;

import com.eldelin.fuugo.utils.HashUtils;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;
import com.eldelin.fuugo.utils.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public final class NetworkAuthorizer implements TokenAuthorizer {
	private final String prefix;
	final String successToken;
	final String retryToken;

	/**
	 * Candidates still to try; authorize refills it and the asynchronous reply handlers shrink it.
	 */
	Vector<String> pendingCandidates;

	public NetworkAuthorizer(String prefix, String successToken, String retryToken) {
		this.prefix = prefix;
		this.successToken = successToken;
		this.retryToken = retryToken;
	}

	/**
	 * Ethernet is added before wifi, so it is tried first. Both present gives two candidates, and
	 * neither gives an empty list. If hashing fails, the candidate is the bare prefix.
	 */
	private static Vector<String> buildCandidates(String prefix) {
		Vector<String> candidates = new Vector<String>();

		Vector<String> addresses = new Vector<String>();
		String ethernetAddress = NetworkInfo.getAddress("eth0");
		if (ethernetAddress.length() > 0) {
			addresses.add(ethernetAddress);
		}

		String wifiAddress = NetworkInfo.getAddress("wlan0");
		if (wifiAddress.length() > 0) {
			addresses.add(wifiAddress);
		}

		for (String address : addresses) {
			String code = "";
			try {
				code = HashUtils.digest(address);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			candidates.add(prefix + code);
		}

		return candidates;
	}

	@Override
	public final void authorize(Context context, AuthCallback callback) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean authorizedState = preferences.getBoolean("authorized", false);

		if (!authorizedState) {
			// Rebuilt on every unauthorized call, so an earlier run's leftovers are discarded.
			pendingCandidates = buildCandidates(prefix);
			tryCandidates(callback, preferences);
		} else {
			callback.onResult(true);
		}
	}

	// Requests each candidate URL in turn until one answers with the success token
	final void tryCandidates(final AuthCallback callback, final SharedPreferences preferences) {
		// The reply handler calls back into this method to continue the chain. An empty list,
		// including when no address was found, ends with false and stores nothing.
		if (pendingCandidates.size() > 0) {
			final String candidate = pendingCandidates.firstElement();
			HttpRequest authRequest = new HttpRequest(candidate);
			authRequest.execute(new HttpResponse.RequestListener() {
				@Override
				public void onFinished(HttpResponse response, boolean success) {
					if (success) {
						if (response.content.equals(successToken)) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("authorized", true);
							editor.commit();

							callback.onResult(true);
						} else if (response.content.equals(retryToken)) {
							// Removing the candidate before recursing shrinks the list on every
							// reply, so the chain always ends. Equal duplicate strings are removed
							// one at a time.
							pendingCandidates.remove(candidate);
							tryCandidates(callback, preferences);
						} else {
							pendingCandidates.remove(candidate);
							tryCandidates(callback, preferences);
						}
					} else {
						// A failed request is handled like a reply that does not match.
						pendingCandidates.remove(candidate);
						tryCandidates(callback, preferences);
					}
				}
			});
		} else {
			callback.onResult(false);
		}
	}
}
