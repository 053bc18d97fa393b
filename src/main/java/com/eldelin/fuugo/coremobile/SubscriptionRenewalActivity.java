/*
 * Shows the renewal page named by the login key extra in a WebView with JavaScript enabled, and
 * watches finished page loads for the key's success URL. The first time a finished URL matches it
 * exactly, a CsmRequest built from the application's auth config and credentials is sent. Account
 * creation ends the activity with RESULT_OK, and failure ends it through finishWithError. Back
 * ends it with RESULT_CANCELED.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.eldelin.fuugo.core.BaseCsmActivity;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.utils.Error;

/**
 * Activity for renewing a subscription in a web view.
 */
public class SubscriptionRenewalActivity extends BaseCsmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLoginKey();
        // The login key must be present as a parcelable extra; it supplies both the start URL and
        // the success URL.
        loginKey = (LoginKey) getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.login.key");

        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps redirects and links inside this
                // WebView, so the success URL is seen by onPageFinished.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);

                // compareTo equal to 0 means an exact string match. The loaded flag ensures that
                // reloads or repeated redirects ending at the success URL send only one request.
                if (!loaded && url.compareTo(loginKey.subscriptionRenewalSuccessUrl) == 0) {
                    loaded = true;
                    MobileApplication app = (MobileApplication) getApplication();
                    String requestUrl = CsmRequest.buildRequestUrl(app.authConfig, app.getCredentials());
                    CsmRequest request = new CsmRequest();
                    request.execute(SubscriptionRenewalActivity.this, app.authConfig, requestUrl, new CsmRequest.AccountCreationCallback() {
                        @Override
                        public void onAccountCreated() {
                            Intent data = new Intent();
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }

                        @Override
                        public void onAccountCreationFailed(Error error) {
                            finishWithError("Failed to create user", error.title, error.message);
                        }
                    });
                }
            }
        });

        // Assigned before loadUrl so that onPageFinished always has a progress bar to hide.
        progressBar = (ProgressBar) findViewById(R.id.empty_view);
        webView.loadUrl(loginKey.subscriptionRenewalUrl);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }
}
