package com.eldelin.fuugo.core.account;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.PendingTask;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * A request to the CSM (the sign-in service) and the URLs of its calls, built from the login key.
 * Every call carries the API version ("v") and asks for JSON; the user JSON a call answers with is
 * handed to the auth provider's isAuthorized.
 */
public final class CsmRequest implements PendingTask {

	/** The CSM API version this client speaks: it shapes the user JSON (1 or 2) */
	public static final int VERSION = 2;

	/** Session calls: a session id arrives, or the reply is malformed, or the request fails */
	public interface LoginCallback {
		default void onSessionReady(String sessionId) {
			onSuccess(sessionId);
		}

		default void onSuccess(String sessionId) {
			onSession(sessionId);
		}

		default void onSession(String sessionId) {
			onTokenReceived(sessionId);
		}

		default void onTokenReceived(String sessionId) {
		}

		default void onMalformedResponse() {
			onCancel();
		}

		default void onCancel() {
		}

		default void onNetworkError(Error error) {
			onError(error);
		}

		default void onError(Error error) {
			onLoginError(error);
		}

		default void onLoginError(Error error) {
		}
	}

	/** Calls answered with the user JSON: the provider accepted it, or not */
	public interface AccountCreationCallback {
		default void onSuccess() {
			onAccountCreated();
		}

		default void onAccountCreated() {
			onCreated();
		}

		default void onCreated() {
		}

		default void onError(Error error) {
			onAccountCreationFailed(error);
		}

		default void onAccountCreationFailed(Error error) {
		}
	}

	private boolean cancelled = false;

	public static int getApiVersion() {
		return VERSION;
	}

	public static int getVersion() {
		return VERSION;
	}

	// - URLs -----------------------------------------------------------

	/** The user JSON for the stored token */
	public static String buildAuthUrl(AuthManager authConfig, Vector<Pair<String, String>> credentials) {
		return buildLoginUrl(authConfig, authConfig.loginKey, credentials);
	}

	public static String buildOctoAuthUrl(AuthManager authConfig, Vector<Pair<String, String>> credentials) {
		return buildAuthUrl(authConfig, credentials);
	}

	public static String buildReauthUrl(AuthManager authConfig, Vector<Pair<String, String>> credentials) {
		return buildAuthUrl(authConfig, credentials);
	}

	public static String buildRequestUrl(AuthManager authConfig, Vector<Pair<String, String>> credentials) {
		return buildAuthUrl(authConfig, credentials);
	}

	public static String buildLoginUrl(AuthManager authConfig, Vector<Pair<String, String>> credentials) {
		return buildAuthUrl(authConfig, credentials);
	}

	public static String buildLoginUrl(AuthManager authConfig, LoginKey loginKey, Vector<Pair<String, String>> credentials) {
		return loginKey.userInfoUrl + "?authentication_id=" + encode(authConfig.provider.getDeviceId()) + common() + join(credentials);
	}

	/** The user JSON for a session the user has signed in with; it issues the token */
	public static String buildAccountUrl(LoginKey loginKey, String sessionId, Vector<Pair<String, String>> credentials) {
		return loginKey.userInfoUrl + "?session_id=" + encode(sessionId) + common() + join(credentials);
	}

	public static String buildLoginUrl(LoginKey loginKey, String sessionId, Vector<Pair<String, String>> credentials) {
		return buildAccountUrl(loginKey, sessionId, credentials);
	}

	/** The sign-in page of a session */
	public static String buildLoginUrl(Context context, LoginKey loginKey, String sessionId) {
		return loginKey.loginFormUrl + "?session_id=" + encode(sessionId) + device(context) + common();
	}

	/** Sign-in with a Facebook access token */
	public static String buildLoginUrl(Context context, LoginKey loginKey, String sessionId, String accessToken, Vector<Pair<String, String>> credentials) {
		return loginKey.facebookLoginUrl + "?session_id=" + encode(sessionId) + "&access_token=" + encode(accessToken) + device(context) + common() + join(credentials);
	}

	/** The sign-up page of a session */
	public static String buildRegistrationUrl(Context context, LoginKey loginKey, String sessionId) {
		return loginKey.signupUrl + "?session_id=" + encode(sessionId) + device(context) + common();
	}

	public static String buildRegisterUrl(Context context, LoginKey loginKey, String sessionId) {
		return buildRegistrationUrl(context, loginKey, sessionId);
	}

	/** Whether this app version may still run */
	public static String buildVersionUrl(Context context, AuthManager authConfig) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return authConfig.loginKey.verifyClientUrl + "?app_id=" + encode(context.getPackageName()) + "&app_version=" + versionCode + "&platform=android" + common();
	}

	/** The two-letter country of the caller */
	public static String buildGeoUrl(AuthManager authConfig) {
		return authConfig.loginKey.ipToCountryLookupUrl + "?" + common().substring(1);
	}

	private static String common() {
		return "&v=" + VERSION + "&json=true";
	}

	private static String device(Context context) {
		return "&device_id=" + encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)) + "&session_name=" + encode(Build.MODEL);
	}

	private static String join(Vector<Pair<String, String>> credentials) {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, String> pair : credentials) {
			sb.append("&").append(encode(pair.first)).append("=").append(encode(pair.second));
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// - requests -------------------------------------------------------

	/** Opens a session: {"status":"ok","session_id":"..."} */
	public void requestLogin(LoginKey loginKey, final LoginCallback callback) {
		new HttpRequest(loginKey.sessionUrl + "?" + common().substring(1)).execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				if (cancelled) {
					return;
				}
				if (!success) {
					callback.onNetworkError(new Error("Network error", response.errorMessage, response.getStatusCode()));
					return;
				}
				try {
					JSONObject json = new JSONObject(response.body);
					String sessionId = json.optString("session_id");
					if ("ok".equals(json.optString("status")) && !sessionId.isEmpty()) {
						callback.onSessionReady(sessionId);
					} else {
						callback.onMalformedResponse();
					}
				} catch (JSONException e) {
					callback.onMalformedResponse();
				}
			}
		});
	}

	public void requestSession(LoginKey loginKey, LoginCallback callback) {
		requestLogin(loginKey, callback);
	}

	public void login(LoginKey loginKey, LoginCallback callback) {
		requestLogin(loginKey, callback);
	}

	public void send(LoginKey loginKey, LoginCallback callback) {
		requestLogin(loginKey, callback);
	}

	/** Fetches the user JSON at url and lets the auth provider take it */
	public void send(final Context context, final AuthManager authConfig, String url, final AccountCreationCallback callback) {
		new HttpRequest(url).execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean success) {
				if (cancelled) {
					return;
				}
				if (!success) {
					callback.onError(new Error("Network error", response.errorMessage, response.errorBody, response.getStatusCode()));
				} else if (authConfig.provider.isAuthorized(context, response.body)) {
					callback.onSuccess();
				} else {
					callback.onError(new Error("Authentication failed", "The user could not be signed in.", response.body, 3009));
				}
			}
		});
	}

	public void execute(Context context, AuthManager authConfig, String url, AccountCreationCallback callback) {
		send(context, authConfig, url, callback);
	}

	public void createAccount(Context context, AuthManager authConfig, String url, AccountCreationCallback callback) {
		send(context, authConfig, url, callback);
	}

	/** A cancelled request reports nothing */
	@Override
	public void cancel() {
		cancelled = true;
	}
}
