/*
 * Loads the URL from the "url" string extra into a WebView that has built-in zoom and does no
 * caching, and keeps later link taps inside that view. The layout's progress bar is hidden when
 * any page finishes loading. Back walks the WebView's history before leaving the screen, and the
 * WebView is detached and destroyed with the activity.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Simple webview that displays a given URL.
 */
@SuppressLint("Registered")
public class SimpleWebViewActivity extends Activity {

    private static final String TAG = "SimpleWebViewActivity";

    private WebView webView;
    protected ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);
        // The progress bar has the id empty_view and stays visible until the first onPageFinished.
        progressBar = (ProgressBar) findViewById(R.id.empty_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // LOAD_NO_CACHE together with a disabled app cache makes every load fetch from the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded, and the progress bar stays visible.
        if (extras != null) {
            String url = extras.getString("url");
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "onCreate() - " + SimpleWebViewActivity.this + ", url: " + url);
            }
            webView.loadUrl(url);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // A 32-bit window format with dithering is set once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and the reset to null make the teardown run only once.
        if (webView != null) {
            ((ViewGroup)webView.getParent()).removeAllViews();
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }
}
