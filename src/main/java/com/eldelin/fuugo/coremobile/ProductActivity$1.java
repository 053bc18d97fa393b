package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.eldelin.fuugo.core.ui.metric.MetricFactory;

/**
 * Once the poster's height is known, sizes it to a 2:3 width-to-height shape and then loads it.
 */
final class ProductActivity$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    final ProductActivity activity;

    ProductActivity$1(ProductActivity activity) {
        this.activity = activity;
    }

    @Override
    @TargetApi(value = 16)
    public final void onGlobalLayout() {
        // Removed first so this runs once per registration. API 16 renamed the removal method.
        if (Build.VERSION.SDK_INT >= 16)
            activity.posterImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            activity.posterImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int h = activity.posterImage.getMeasuredHeight();
        int w = MetricFactory.widthForAspect(2, 3, h);
        activity.posterImage.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        activity.showEpgMiniDialog();
        // Set after loading, so later content loads the poster directly.
        activity.posterSized = true;
    }
}
