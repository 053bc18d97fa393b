package com.eldelin.fuugo.coremobile;

import android.view.View;

import com.eldelin.fuugo.coremobile.ui.channelselector.ProgramInfoDialog;
import com.eldelin.fuugo.model.items.Item;

/**
 * Play handler for the program info dialog.
 */
final class PlayerActivity2$4 implements View.OnClickListener {
    final PlayerActivity2 activity;
    final ProgramInfoDialog dialog;
    final Item item;

    PlayerActivity2$4(PlayerActivity2 activity, ProgramInfoDialog dialog, Item item) {
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is dismissed before playback of the item starts, so it does not stay over the
        // player.
        dialog.dismiss();
        activity.playItem(item);
    }
}
