/*
 * Runs account registration in a web view. It first requests a session through CsmRequest with the
 * LoginKey from the intent, then loads the registration page for that session.
 * RegistrationPageClient watches finished loads: reaching the login success URL sends one
 * account-creation login request, and reaching the registration success URL reloads the
 * registration page unless redirectDone is set. The activity finishes with RESULT_OK and any
 * round-trip data address when account creation succeeds, and finishes cancelled or with an error
 * on a session or creation failure, or on back with no web history.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.eldelin.fuugo.core.BaseCsmActivity;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.utils.Error;

public class RegistrationActivity extends BaseCsmActivity {

    /** when set, reaching the registration success URL no longer reloads the registration page */
    static boolean redirectDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("onCreate() - ").append(this);

        checkLoginKey();

        setContentView(R.layout.activity_webview);
        this.webView = (WebView)findViewById(R.id.webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.progressBar = (ProgressBar)findViewById(R.id.empty_view);
        Bundle extras = getIntent().getExtras();
        // loginKey must be set before the session request, which sends it, and before any page
        // load, whose URLs are read from it.
        this.loginKey = (LoginKey)extras.getParcelable("com.eldelin.fuugo.core.extras.id.login.key");

        // request a session, then load the registration page
        (new CsmRequest()).send(this.loginKey, new SessionCallback(this));
    }

    /**
     * Build the registration URL for the given session and load it into the web view
     */
    final void loadRegistrationPage(String sessionId) {
        // The spinner is shown on each page request and hidden in onPageFinished.
        this.progressBar.setVisibility(View.VISIBLE);
        String requestUrl = CsmRequest.buildRegistrationUrl(this, loginKey, sessionId);
        webView.loadUrl(requestUrl);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history; only when there is none does the activity
        // cancel with an empty result.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Each handler checks isAlive so that an activity which has already finished is left alone.
     */
    private static final class SessionCallback implements CsmRequest.LoginCallback {
        final RegistrationActivity activity;

        SessionCallback(RegistrationActivity activity) {
            this.activity = activity;
        }
        @Override
        public final void onSuccess(String sessionId) {
            if (activity.isAlive()) {
                // The client is installed before the first load so that it sees that page finish
                // and carries this session id for later requests.
                activity.webView.setWebViewClient(new RegistrationPageClient (activity, sessionId));

                activity.loadRegistrationPage(sessionId);
            }
        }

        @Override
        public final void onMalformedResponse() {
            if (activity.isAlive()) {
                Intent result = new Intent();
                // A malformed session response is returned as error 3008 under the login error
                // extra, with RESULT_CANCELED.
                result.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error("Malformed response from the server", 3008));
                activity.setResult(Activity.RESULT_CANCELED, result);
                activity.finish();
            }
        }

        @Override
        public final void onError(Error error) {
            new StringBuilder("onError() - ").append(error);
            if (activity.isAlive()) {
                activity.finishWithError("Request failed!", "Unable to establish session.", error.message);
            }
        }
    }

    /**
     * Watches registration page loads. The sessionId field holds the session id passed in by
     * SessionCallback.
     */
    private static final class RegistrationPageClient extends WebViewClient {
        final RegistrationActivity activity;
        final String sessionId;

        RegistrationPageClient(RegistrationActivity activity, String sessionId) {
            this.activity = activity;
            this.sessionId = sessionId;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded inside this same web view, and returning true tells
            // WebView the URL has been handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            activity.progressBar.setVisibility(View.GONE);
            // On the login success URL, create the account once
            if (!activity.loaded && url.startsWith(activity.loginKey.loginSuccessUrl)) {
                // Set before the request is sent, so later finishes at the success URL in this
                // activity send no second request.
                activity.loaded = true;

                MobileApplication application = (MobileApplication)activity.getApplication();
                // The login URL combines the login key, this session id and the app's credentials.
                String loginUrl = CsmRequest.buildLoginUrl(activity.loginKey, this.sessionId, application.getCredentials());
                (new CsmRequest()).send(activity, application.authConfig, loginUrl, new CreateAccountCallback(activity));

            } else if (
                !RegistrationActivity.redirectDone && url.startsWith(activity.loginKey.registrationSuccessUrl)) {
                // The registration success URL reloads the page with the same session.
                // redirectDone is static, so its value is shared by all instances.
                activity.loadRegistrationPage(this.sessionId);

            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            new StringBuilder("onReceivedError() - error code: ").append(errorCode).append(", ").append(description).append(", url: ").append(failingUrl);
        }
        @Override
        public void onReceivedLoginRequest (WebView view, String realm, String account, String args) {
            new StringBuilder("onReceivedLoginRequest() - realm: ").append(realm).append(", account: ").append(account).append(", args: ").append(args);
        }
        @Override
        public void onFormResubmission (WebView view, Message dontResend, Message resend) {
            new StringBuilder("onFormResubmission() ").append(dontResend).append(", ").append(resend);
        }
        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            new StringBuilder("onReceivedSslError() - ERROR - ").append(error);
            // Cancelling the handler stops the load on any certificate error, so the page does not
            // proceed.
            handler.cancel();
        }
    }

    private static final class CreateAccountCallback implements CsmRequest.AccountCreationCallback {
        final RegistrationActivity activity;

        CreateAccountCallback(RegistrationActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onSuccess() {
            Intent result = new Intent();
            // A round-trip data address from the starting intent is copied into the result so that
            // the caller gets it back with RESULT_OK.
            if (activity.getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
                Parcelable address = activity.getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip");
                result.putExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip", address);
            }
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }

        @Override
        public final void onError(Error error) {
            // Uses the error's message and detail as the text of the failure.
            activity.finishWithError("Failed to create user", error.message, error.detail);
        }
    }
}
