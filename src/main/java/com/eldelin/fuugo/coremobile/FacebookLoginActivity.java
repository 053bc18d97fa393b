/*
 * Runs a web-based login in a WebView and returns the outcome to the calling activity. onCreate
 * requires a LoginKey extra and asks CsmRequest.login for a token. onTokenReceived then installs a
 * WebViewClient and loads a login URL built from the token, the "fbAccessToken" extra and the app
 * credentials. The first time a finished page URL starts with the key's loginSuccessUrl, an
 * account is created. Success sets RESULT_OK with "LoginOK" and any round-trip data address.
 * Failures set RESULT_CANCELED with an Error under the login error extra.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.utils.Error;

public class FacebookLoginActivity extends FragmentActivity {

	// ##########################################################################################

	WebView		webView;
	ProgressBar	progressBar;

	String		token;
	String		fbAccessToken;
	/**
	 * Makes sure account creation runs only once, even if the success URL finishes loading more
	 * than once.
	 */
	boolean		loginHandled	= false;
	LoginKey	loginKey		= null;

	// ##########################################################################################

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new StringBuilder("onCreate() - ").append(this);

		// ------------------------------------------------

		LoginKey key = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.login.key");
		if (key == null)
			throw new IllegalArgumentException("Missing mandatory Intent param: "
					+ "com.eldelin.fuugo.core.extras.id.login.key");

		// ------------------------------------------------

		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// The progress bar uses the empty_view id. loadLoginPage shows it and each finished page
		// hides it.
		progressBar = (ProgressBar) findViewById(R.id.empty_view);

		loginKey = getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.login.key");
		new CsmRequest().login(loginKey, new CsmRequest.LoginCallback() {
			@Override
			public void onLoginError(Error error) {
				// Callbacks that arrive after the activity is finishing or destroyed are dropped,
				// so no result is set twice.
				if (!isActive())
					return;
				finishWithError("ERROR", "ERROR", "");
			}

			@Override
			public void onTokenReceived(String accessToken) {
				if (!isActive())
					return;

				// ....................................

				token = accessToken;
				// The final copy lets the WebViewClient use the token that was current when it was
				// installed.
				final String currentToken = token;
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Every URL is loaded in this same WebView, and returning true keeps the
						// navigation from going to another app.
						view.loadUrl(url);
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						new StringBuilder("onPageFinished() - loaded url: ").append(url).append("  ").append(
								loginHandled);

						progressBar.setVisibility(View.GONE);

						// Account creation reuses the token captured when the client was
						// installed, together with the app credentials.
						if (!loginHandled && url.startsWith(loginKey.loginSuccessUrl)) {
							loginHandled = true;

							CoreApplication app = (CoreApplication) getApplication();

							String createAccountUrl = CsmRequest.buildAccountUrl(loginKey,
									currentToken,
									app.getCredentials());

							new CsmRequest().createAccount(FacebookLoginActivity.this,
									app.authConfig,
									createAccountUrl,
									new CsmRequest.AccountCreationCallback() {

								@Override
								public void onAccountCreated() {
									// Pass the round-trip data address back to the caller
									Intent intent = new Intent();
									// The round-trip data address is copied into the result only
									// if the caller supplied one.
									if (getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
										intent.putExtra(
												"com.eldelin.fuugo.core.extras.id.data.address.roundtrip",
												(Parcelable) getIntent().getExtras().getParcelable(
														"com.eldelin.fuugo.core.extras.id.data.address.roundtrip"));
									}
									intent.putExtra("LoginOK", true);
									setResult(RESULT_OK, intent);
									finish();
								}

								@Override
								public void onAccountCreationFailed(Error error) {
									finishWithError("Failed to create user",
											error.message,
											error.details);
								}
							});
						} else if (url.startsWith(loginKey.registrationSuccessUrl)) {
							// When the registration success URL finishes and a Facebook access
							// token was supplied, the login page is loaded again with the same
							// token. Otherwise the current page stays.
							if (fbAccessToken != null) {
								loadLoginPage(currentToken, fbAccessToken);
							}
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						new StringBuilder("onReceivedError() - error code: ").append(errorCode).append(
								", ").append(description).append(", url: ").append(failingUrl);
					}

					@Override
					public void onReceivedLoginRequest(WebView view, String realm,
							String account, String args) {
						new StringBuilder("onReceivedLoginRequest() - realm: ").append(realm).append(
								", account: ").append(account).append(", args: ").append(args);
					}

					@Override
					public void onFormResubmission(WebView view, Message dontResend,
							Message resend) {
						new StringBuilder(
								"onFormResubmission() ").append(dontResend).append(", ").append(
								resend);
					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler,
							SslError error) {
						super.onReceivedSslError(view, handler, error);
						new StringBuilder("onReceivedSslError() - ERROR - ").append(error);
						// Any SSL error cancels that load.
						handler.cancel();
					}
				});

				// The fbAccessToken field is read at the moment this callback runs.
				loadLoginPage(token, fbAccessToken);
			}

			@Override
			public void onMalformedResponse() {
				if (!isActive())
					return;

				// ------------------------------------------------

				Intent intent = new Intent();
				// A malformed response is returned as error 3008 with RESULT_CANCELED.
				intent.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error(
						"Malformed response from the server",
						3008));
				setResult(RESULT_CANCELED, intent);
				finish();
			}

		});
		
		fbAccessToken = getIntent().getStringExtra("fbAccessToken");
	}
	
	@Override
	public void onBackPressed() {
		// Back first goes back through the WebView's history, and only cancels the login when
		// there is no page to go back to.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		new StringBuilder("onActivityResult() ").append(requestCode).append(" ").append(resultCode).append(" ").append(data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ##########################################################################################

	protected final void finishWithError(String titleStringId, String messageStringId,
			String details) {
		// The title, message and details are wrapped in an Error with code 3009 and returned with
		// RESULT_CANCELED.
		Intent intent = new Intent();
		intent.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error(
				titleStringId,
				messageStringId,
				details,
				3009));
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected final boolean isActive() {
		// isDestroyed exists only from API 17 on, so older versions check only isFinishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return !isFinishing() && !isDestroyed();
		} else {
			return !isFinishing();
		}
	}

	// ##########################################################################################

	final void loadLoginPage(String returnToken, String fbAccessToken) {
		// The progress bar shows until onPageFinished hides it.
		progressBar.setVisibility(View.VISIBLE);
		CoreApplication app = (CoreApplication) getApplication();
		String loginUrl = CsmRequest.buildLoginUrl(this,
				loginKey,
				returnToken,
				fbAccessToken,
				app.getCredentials());
		webView.loadUrl(loginUrl);
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();

		// ------------------------------------------------

		if (webView != null)
			webView.stopLoading();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (webView != null) {
			// The WebView is detached from its parent before its own children are removed and it
			// is destroyed.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeAllViews();

			webView.removeAllViews();
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
	}

	// ##########################################################################################
}
