package com.eldelin.fuugo.coremobile.ui.curtain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.eldelin.fuugo.coremobile.ui.FixedWebView;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * Curtain showing the web page (LINK) of a related item; links open inside it.
 */
public class WebCurtainView extends FrameLayout implements Curtain {
    private final WebView webView;
    private String loadedUrl = null;

    public WebCurtainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new FixedWebView(context.getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the web view's height; 0 (before the first layout) keeps it as it is. */
    public void setHeight(int height) {
        if (height > 0) {
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.height = height;
            webView.setLayoutParams(params);
        }
    }

    @Override public final void onShow() {
        webView.onResume();
    }

    @Override public final void onHide() {
        webView.onPause();
    }

    @Override public void setCurtainEventListener(CurtainEventListener curtainEventListener) {
    }

    /** Loads the item's page unless it is the page already shown. */
    @Override public final void setMediaItem(Item item) {
        if (item != null) {
            String url = item.getMetadata(Item.MetadataKey.LINK);
            if (url != null && !url.isEmpty() && !url.equals(loadedUrl)) {
                loadedUrl = url;
                webView.loadUrl(url);
            }
        }
    }

    @Override public final void setVideo(Video video) {
    }

    @Override public final void onDestroy() {
        removeView(webView);
        webView.destroy();
    }
}
