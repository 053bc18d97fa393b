package com.eldelin.fuugo.coremobile;

import android.view.View;

/**
 * Receives system UI visibility changes and takes no action on any of them.
 */
final class PlayerActivity2$6 implements View.OnSystemUiVisibilityChangeListener {
    final PlayerActivity2 activity;

    PlayerActivity2$6(PlayerActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
    }

}
