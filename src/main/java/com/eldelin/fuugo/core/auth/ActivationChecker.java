/*
 * Gates use of the app behind an activation code that a server checks. When the default
 * preferences already hold "authorized" as true, the callback gets true at once. Otherwise an
 * input dialog asks for the code. On accept, the code and the ethernet and wifi addresses are
 * hashed and sent as query parameters to the server URL. The status in the JSON reply sets the
 * stored flag and the callback result. A reject calls onCancelled, and a failed request or an
 * unparsable reply calls onNetworkError.
 */
package com.eldelin.fuugo.core.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.core.ui.dialogs.AlertDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.InputDialog;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.utils.HashUtils;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;
import com.eldelin.fuugo.utils.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public final class ActivationChecker implements TokenAuthorizer {
	final String serverUrl;

	public ActivationChecker(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public final void authorize(final Context context, final AuthCallback callback) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = preferences.getBoolean("authorized", false);

		if (!result) {
			// Declared as the base options type, but built as InputOptions so the input dialog
			// gets its own options.
			SimpleDialog.SimpleOptions options = new InputDialog.InputOptions();
			options.header = context.getString(R.string.activation_code_title);
			options.body = context.getString(R.string.activation_code_body);
			options.acceptButtonText = context.getString(R.string.activate);
			options.rejectButtonText = context.getString(R.string.messages_exit);
			options.enableRejectButton = true;
			options.size = 2;

			final InputDialog inputDialog = InputDialog.newInputDialog(options);
			inputDialog.setListener(new AlertDialogListener() {
				@Override
				public final void onReject() {
					inputDialog.dismiss();

					callback.onCancelled();
				}

				@Override
				public final void onAccept() {
					inputDialog.dismiss();

					String activationCode = inputDialog.getInputText();
					// Only hex hashes of the two addresses and the entered code go into the query
					// string.
					String activationUrl = new StringBuffer()
							.append(serverUrl).append("?")
							.append("eth=").append(digest(NetworkInfo.getAddress("eth0")))
							.append("&").append("wlan=").append(digest(NetworkInfo.getAddress("wlan0")))
							.append("&").append("activation_code=").append(digest(activationCode))
							.toString();

					executeRequest(context, activationUrl, callback);
				}
			});
			// Not cancelable, so the dialog closes only through its two buttons, and each button
			// reports to the callback.
			inputDialog.setCancelable(false);

			// The fragment manager comes from a FragmentActivity; any other context throws before
			// the dialog is shown.
			if (context instanceof FragmentActivity) {
				inputDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.input.dialog");
			} else {
				throw new IllegalArgumentException("You must pass FragmentActivity as Context!");
			}
		} else {
			callback.onResult(true);
		}
	}

	/**
	 * Hashes through HashUtils; if the algorithm or encoding is unavailable, the error is printed
	 * and an empty string is returned.
	 */
	static String digest(String value) {
		String hexValue = "";
		try {
			hexValue = HashUtils.digest(value);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hexValue;
	}

	private void executeRequest(final Context context, String url, final AuthCallback listener) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		HttpRequest authRequest = new HttpRequest(url);
		authRequest.execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				if (success) {
					boolean result = false;
					try {
						JSONObject object = new JSONObject(response.content);
						if (object.has("status")) {
							// Only a status exactly equal to "ok" authorizes; a missing status
							// leaves the result false.
							result = object.getString("status").compareTo("ok") == 0;
						}

						SharedPreferences.Editor editor = preferences.edit();
						// A false result is also stored, which overwrites any earlier flag. commit
						// writes synchronously, before the callback runs.
						editor.putBoolean("authorized", result);
						editor.commit();

						listener.onResult(result);
					} catch (JSONException e) {
						// A reply that is not valid JSON is reported as a network error and leaves
						// the stored flag unchanged.
						e.printStackTrace();
						listener.onNetworkError();
					}
				} else {
					listener.onNetworkError();
				}
			}
		});
	}
}
