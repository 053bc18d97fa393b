/*
 * Runs the portal login inside a WebView. It first asks CsmRequest for a session using the
 * LoginKey passed in the intent, then loads either the registration page or the login page with
 * that session token. A WebViewClient watches every finished page. The first time a page under the
 * key's login-success URL finishes, an account is created from the session and the app's
 * credentials, and the activity returns RESULT_OK with a "LoginOK" extra. A finished
 * registration-success page leads on to the login page. A cancelled session request, a session
 * failure or an account-creation failure each end the activity with an error or with
 * RESULT_CANCELED.
 */
package com.eldelin.fuugo.coremobile;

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

/**
 * LoginActivity.
 * <p/>
 * Launched when the user needs to login on the portal.
 */
public class LoginActivity extends BaseCsmActivity {

    /**
     * Class-wide flag that is only read here. While it is true, reaching the registration-success
     * page does not move on to the login page.
     */
    static boolean loginDone = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new StringBuilder("onCreate() - ").append(this);

        checkLoginKey();

        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.empty_view);

        // extract data from intent
        final Bundle extras = getIntent().getExtras();
        // The LoginKey supplies the success URLs that onPageFinished matches against. It must
        // therefore be set before the session callback installs the client.
        loginKey = (LoginKey) extras.getParcelable("com.eldelin.fuugo.core.extras.id.login.key");

        final CsmRequest request = new CsmRequest();
        request.requestSession(loginKey, new CsmRequest.LoginCallback() {

            @Override
            public void onSession(final String sessionToken) {
                // The client is installed and a page is loaded only while isAlive() is true, so a
                // session that arrives after the activity has closed changes nothing.
                if (isAlive()) {
                    webView.setWebViewClient(new WebViewClient() {
                        // Every link loads inside this same WebView, so onPageFinished sees each
                        // redirect, including the success URLs.
                        @Override
                        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onPageFinished(final WebView view, final String url) {

                            // The progress bar is hidden after any page finishes, whether or not
                            // it is a success page.
                            progressBar.setVisibility(View.GONE);
                            // The loaded flag lets the success branch run only once, so a reload
                            // of the success page does not create a second account. The match is
                            // by prefix, so a success URL followed by a query string still counts.
                            if (!loaded && url.startsWith(loginKey.loginSuccessUrl)) {
                                loaded = true;
                                // triggered when loading login page that had succeeded - return login OK
                                final MobileApplication application = (MobileApplication) getApplication();

                                // The account URL combines the login key, the session token and
                                // the application's credentials.
                                final String urlLogin = CsmRequest.buildAccountUrl(loginKey, sessionToken, application.getCredentials());

                                new CsmRequest().createAccount(LoginActivity.this, application.authConfig, urlLogin, new CsmRequest.AccountCreationCallback() {
                                    @Override
                                    public void onCreated() {

                                        // set the result
                                        final Intent intent = new Intent();

                                        // The roundtrip address the caller passed in is handed
                                        // back unchanged together with the OK result.
                                        if (getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
                                            intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip", (Parcelable) getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip"));
                                        }
                                        intent.putExtra("LoginOK", true);
                                        setResult(RESULT_OK, intent);

                                        // Any exception from this call is swallowed, so the result
                                        // set above is still delivered and finish() still runs.
                                        try {
                                            com.crashlytics.android.a_2.a(application.authConfig.provider.getName());
                                        } catch (final Exception ignored) {
                                        }


                                        finish();
                                    }

                                    @Override
                                    public void onError(final Error error) {
                                        finishWithError("Failed to create user", error.message, error.details);
                                    }
                                });

                            } else if (!loginDone && url.startsWith(loginKey.registrationSuccessUrl)) {

                                // After registration succeeds, the same session token opens the
                                // login page. The user then reaches the login-success branch
                                // above.
                                loadLoginUrl(sessionToken);
                            }
                        }

                        @Override
                        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                            new StringBuilder("onReceivedError() - error code: ").append(errorCode).append(", ").append(description).append(", url: ").append(failingUrl);
                        }

                        @Override
                        public void onReceivedLoginRequest(final WebView view, final String realm, final String account, final String args) {
                            new StringBuilder("onReceivedLoginRequest() - realm: ").append(realm).append(", account: ").append(account).append(", args: ").append(args);
                        }

                        @Override
                        public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
                            new StringBuilder("onFormResubmission() ").append(dontResend).append(", ").append(resend);
                        }

                        @Override
                        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                            super.onReceivedSslError(view, handler, error);
                            new StringBuilder("onReceivedSslError() - ERROR - ").append(error);
                            // The load is cancelled on any certificate error, so a page with a
                            // failing certificate is not shown.
                            handler.cancel();
                        }
                    });


                    // The caller chooses registration with the boolean extra "register". Without
                    // that extra, the login page is loaded.
                    final boolean register = getIntent().getBooleanExtra("register", false);
                    if (register) {
                        final String urlRegister = CsmRequest.buildRegisterUrl(LoginActivity.this, loginKey, sessionToken);
                        progressBar.setVisibility(View.VISIBLE);
                        webView.loadUrl(urlRegister);
                    } else {
                        loadLoginUrl(sessionToken);
                    }

                }
            }

            @Override
            public void onCancel() {
                if (isAlive()) {
                    // set the result
                    final Intent intent = new Intent();
                    // A cancelled session request reaches the caller as error 3008 in the login
                    // error extra, with RESULT_CANCELED.
                    intent.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error("Malformed response from the server", 3008));
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }

            @Override
            public void onError(final Error error) {
                new StringBuilder("onError() - ").append(error);
                if (isAlive()) {
                    finishWithError("Request failed!", "Unable to establish session.", error.message);
                }
            }
        });

    }

    /**
     * Shows the progress bar until onPageFinished hides it, then loads the login URL built from
     * the current LoginKey and the given session token. It is used both at start and after
     * registration.
     */
    final void loadLoginUrl(final String sessionToken) {
        progressBar.setVisibility(View.VISIBLE);

        final String urlLogin = CsmRequest.buildLoginUrl(LoginActivity.this, loginKey, sessionToken);
        webView.loadUrl(urlLogin);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only when there is no earlier page does the
        // activity close with RESULT_CANCELED.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }
}
