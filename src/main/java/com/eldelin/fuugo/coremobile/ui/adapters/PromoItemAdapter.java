package com.eldelin.fuugo.coremobile.ui.adapters;

import android.content.Context;

import com.eldelin.fuugo.model.items.Item;

/**
 * Promo cards: the large preview image where the item has one, and the title alone under it.
 */
public class PromoItemAdapter extends EpisodeAdapter {

    public PromoItemAdapter(Context context) {
        super(context);
        compact = true;
    }

    @Override
    protected Item.ImageType getImageType(Item item) {
        return item.hasImage(Item.ImageType.PREVIEW_LARGE) ? Item.ImageType.PREVIEW_LARGE : super.getImageType(item);
    }
}
