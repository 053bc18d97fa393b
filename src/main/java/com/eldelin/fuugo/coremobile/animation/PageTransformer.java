package com.eldelin.fuugo.coremobile.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades pages in and out as they slide: a page is opaque in the middle and transparent one page
 * away.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
