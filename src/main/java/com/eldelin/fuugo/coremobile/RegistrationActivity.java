package com.eldelin.fuugo.coremobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.eldelin.fuugo.core.BaseCsmActivity;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;

/**
 * Runs registration in a web view: it gets a session, loads the page, and finishes with the
 * result.
 */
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
        // The intent must carry extras holding the login key, or this throws.
        this.loginKey = (LoginKey)extras.getParcelable("com.eldelin.fuugo.core.extras.id.login.key");

        // request a session, then load the registration page
        (new CsmRequest()).send(this.loginKey, new RegistrationActivity$1(this));
    }

    /**
     * Build the registration URL for the given session and load it into the web view
     */
    final void loadRegistrationPage(String sessionId) {
        // The progress bar stays visible until onPageFinished hides it.
        this.progressBar.setVisibility(View.VISIBLE);
        String requestUrl = CsmRequest.buildRegistrationUrl(this, loginKey, sessionId);
        webView.loadUrl(requestUrl);
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first. At the first page it cancels with an empty result.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }
}
