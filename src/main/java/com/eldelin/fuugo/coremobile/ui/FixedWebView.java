package com.eldelin.fuugo.coremobile.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes focus when touched and counts as a text editor, so form fields in a web
 * section inside a scrolling page get the soft keyboard.
 */
public class FixedWebView extends WebView {

    public FixedWebView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !hasFocus()) {
            requestFocus();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
