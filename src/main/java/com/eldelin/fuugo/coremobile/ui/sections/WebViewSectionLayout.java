/*
 * Shows one inline web page for a section whose single item carries a link. The constructor builds
 * and configures the web view. onFinishInflate places it in its container, setSection sizes and
 * decorates the section, and start() loads the item's link. start() and the URL-intercepting
 * client share lastUrl: only that link stays inline, and every other navigation opens
 * SimpleWebViewActivity. destroy() detaches and destroys the web view, after which the view cannot
 * be started again.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.SimpleWebViewActivity;
import com.eldelin.fuugo.coremobile.ui.FixedWebView;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * @brief adds an inline web view
 */
public class WebViewSectionLayout extends LinearLayout 
implements SectionView {
    /**
     * Null until setSection is called; start() throws while it is still null.
     */
    private com.eldelin.fuugo.model.sections.Section section = null;
    
    private boolean supportsDecorations = false;
    
    /**
     * Set to null by destroy(), after which start() and destroy() must not be called again.
     */
    private WebView webView;
    
    private FrameLayout webViewContainer;
    
    private TextView titleView;
    
    /**
     * Only the link loaded by start() stays inside this web view. Any other navigation opens
     * SimpleWebViewActivity with the URL and returns true, so this view does not load it.
     */
    private final class UrlInterceptingClient extends WebViewClient {
        
        /**
         * For example, after start() loads link A, a request for A again stays in this view, while
         * a tap on link B opens the viewer activity.
         */
        String lastUrl = "";
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            boolean rc = false;

            // check input param
            if(url.equals(this.lastUrl) == false){
                
                // launch a new html page viewer
                Intent intent = new Intent(
                        WebViewSectionLayout.this.activity, 
                        SimpleWebViewActivity.class);
                
                // The viewer activity receives the address under the extra key url.
                intent.putExtra("url", url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                WebViewSectionLayout.this.activity.startActivity(intent);
                rc = true;
            }
            
            return rc;
        }
    }
    
    private Activity activity;
    
    private UrlInterceptingClient client;
    
    public WebViewSectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Requires an Activity context: inflating this view with any other context fails here with
        // a ClassCastException. The activity is kept so the client can launch the viewer.
        this.activity = (Activity)context;
        this.client = new UrlInterceptingClient();
        
        // The web view is created from the application context rather than the activity. It wraps
        // its content until setSection gives it a fixed height.
        this.webView = new FixedWebView(context.getApplicationContext());
        
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        
        this.webView.setLayoutParams(lp);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, 
                R.styleable.SectionLayout);

        this.supportsDecorations = typedArray.getBoolean(
                R.styleable.SectionLayout_supportsDecorations, false);
        

        typedArray.recycle();
        
        WebSettings settings = webView.getSettings();
        
        webView.setWebViewClient(this.client);
        // JavaScript is on, and the page is laid out to a wide viewport and zoomed out to fit;
        // zooming and both scroll bars are off.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }
    
    @Override
    protected void onFinishInflate() {
        // call super method (mandatory!)
        super.onFinishInflate();

        this.titleView = (TextView)this.findViewById(R.id.textView);
        
        this.webViewContainer = (FrameLayout) this.findViewById(
                R.id.webview_container);
        
        // replace the container's content with the web view created in the constructor
        webViewContainer.removeAllViews();
        // Must run after inflation because the container only exists then; before that, setSection
        // skips the decoration and title steps that need these views.
        webViewContainer.addView(this.webView);
    }
    
    
    @Override
    public String toString() {
        return "WebViewSectionLayout@section="+section;
    }
    
    @Override
    public final void start() {
        
        // safe-guard input from undefined usage!
        if(this.section == null) {
            // Calling start() before setSection() throws.
            throw new IllegalStateException("set section data first!");
        }

        // only a section with a single item gets its link loaded
        new StringBuilder().append("start() - ").append(this);
        Vector<Item> items = this.section.getItems();
        if(items.size() == 1) {
            String link = items.firstElement().getMetadata(MetadataKey.LINK);
            // Set before loadUrl so the client treats this link as the inline page; without it,
            // navigation to the same link would be handed to SimpleWebViewActivity.
            this.client.lastUrl = link;
            this.webView.loadUrl(link);
        }
    }
    
    @Override
    public void setSection(com.eldelin.fuugo.model.sections.Section section) {
        this.section = section;
        
        // Height is fixed only when both aspect values are positive. It is the cell style
        // factory's width scaled by aspectHeight over aspectWidth and rounded up; for example, a
        // width of 1000 with aspect 3:1 gives ceil(333.33) = 334 pixels. Otherwise the sizes from
        // the constructor and the layout file stay.
        if(this.section.aspectWidth > 0 && this.section.aspectHeight > 0){
            int height = (int)
                Math.ceil((double)CellStyleFactory.getInstance().width / 
                                  this.section.aspectWidth * this.section.aspectHeight);
            
            // Both the section and the web view take the full parent width and the computed
            // height.
            this.setLayoutParams(
                    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height));

            this.webView.setLayoutParams(
                    new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, height));
        }

        if(this.supportsDecorations && this.section != null && 
                this.section.hasDecoration()){
            
            new StringBuilder().append("initDecoration() - ")
            .append(this.section.decorationResId)
            .append(", ")
            .append(this);
            
            if(this.webViewContainer != null){
                // The decoration drawable is the container's foreground, so it is drawn over the
                // web page.
                this.webViewContainer.setForeground(
                        this.getResources().getDrawable(this.section.decorationResId));
            }
        }

        // setup the section title
        if(this.section != null && this.titleView != null){
            this.titleView.setText(this.section.getMetadata(MetadataKey.TITLE));
        }
    }
   
    @Override
    public Section getSection() {
        return this.section;
    }

    /* (non-Javadoc)
     * @see com.eldelin.fuugo.coremobile.ui.sections.SectionView#setActive(boolean)
     */
    @Override
    public void setActive(boolean active) {
        if(active){
            this.setVisibility(View.VISIBLE);
        } else{

            this.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * @return true if the section is visible
     */
    @Override
    public final boolean isActiveSection(){
        // Only GONE counts as inactive, so an INVISIBLE section is still started by
        // PageLayout.startVisibleSections; setActive only switches between VISIBLE and GONE.
        return this.getVisibility() == View.GONE ? false:true;
    }

    
    /* (non-Javadoc)
     * @see com.eldelin.fuugo.coremobile.ui.sections.SectionView#destroy()
     */
    @Override
    public final void destroy() {
        // The web view is detached from its container before destroy() is called on it; this needs
        // onFinishInflate to have set the container.
        this.webViewContainer.removeView(this.webView);
        this.webView.destroy();

        this.webView = null;
    }

    @Override
    public final void reset() {
        // does nothing here
    }

    /**
     * This section reports no item selections, so the listener is ignored.
     */
    @Override
    public void setMediaItemSelectionListener(com.eldelin.fuugo.coremobile.ui.sections.SectionView.MediaItemSelectionListener listener) {
    }

    /**
     * Focus changes are not reported either, so this listener is ignored too.
     */
    public void setMediaItemFocusListener(MediaItemFocusListener listener) {
    }
    
}
