package com.eldelin.fuugo.coremobile;

import android.view.View;

import com.eldelin.fuugo.coremobile.ui.channelselector.ProgramInfoDialog;

/**
 * Close handler for the program info dialog. It only dismisses the dialog and never starts
 * playback.
 */
final class PlayerActivity2$3 implements View.OnClickListener {
    final PlayerActivity2 activity;
    final ProgramInfoDialog dialog;

    PlayerActivity2$3(PlayerActivity2 activity, ProgramInfoDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
