package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

final class PlayerActivity2$9 implements ViewTreeObserver.OnGlobalLayoutListener {
    final PlayerActivity2 activity;

    PlayerActivity2$9(PlayerActivity2 activity) {
        this.activity = activity;
    }

    @Override
    @TargetApi(value=16)
    public final void onGlobalLayout() {
        // Removed on the first call so the size is captured once. API 16 renamed the removal
        // method.
        if (Build.VERSION.SDK_INT >= 16) {
            activity.playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            activity.playerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        // The first measured size becomes explicit layout params, so later layouts keep that size.
        activity.layoutParams = new LinearLayout.LayoutParams(activity.playerView.getMeasuredWidth(), activity.playerView.getMeasuredHeight());
        activity.playerView.setLayoutParams(activity.layoutParams);
    }
}
