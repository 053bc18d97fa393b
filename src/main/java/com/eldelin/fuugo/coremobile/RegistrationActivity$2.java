package com.eldelin.fuugo.coremobile;

import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldelin.fuugo.core.account.CsmRequest;

/**
 * Watches registration page loads. The url field holds the session id passed in by
 * RegistrationActivity$1.
 */
final class RegistrationActivity$2 extends WebViewClient {
    final RegistrationActivity activity;
    final String url;

    RegistrationActivity$2(RegistrationActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // The progress bar is hidden after every page finish.
        activity.progressBar.setVisibility(View.GONE);
        // On the login success URL, create the account once
        if (!activity.loaded && url.startsWith(activity.loginKey.loginSuccessUrl)) {
            // The flag limits account creation to once, even if the success page finishes again.
            // Login success is tested before registration success.
            activity.loaded = true;

            MobileApplication application = (MobileApplication)activity.getApplication();
            // The login URL is built from the session id.
            String loginUrl = CsmRequest.buildLoginUrl(activity.loginKey, this.url, application.getCredentials());
            (new CsmRequest()).send(activity, application.authConfig, loginUrl, new RegistrationActivity$3(activity));

        } else if (
            !RegistrationActivity.redirectDone && url.startsWith(activity.loginKey.registrationSuccessUrl)) {
            // Reaching the registration success URL reloads the registration page for the same
            // session unless redirectDone is set.
            activity.loadRegistrationPage(this.url);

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
        // Any SSL error cancels the load.
        super.onReceivedSslError(view, handler, error);
        new StringBuilder("onReceivedSslError() - ERROR - ").append(error);
        handler.cancel();
    }
}
