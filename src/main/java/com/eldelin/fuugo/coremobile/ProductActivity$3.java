package com.eldelin.fuugo.coremobile;

import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.model.items.TimedItem;
import com.eldelin.fuugo.utils.Error;

/**
 * Result of the login request. Success shows the access state; an error leaves the access buttons
 * unchanged.
 */
final class ProductActivity$3 implements CsmRequest.AccountCreationCallback {
    final ProductActivity activity;
    final TimedItem timedItem;

    ProductActivity$3(ProductActivity activity, TimedItem timedItem) {
        this.activity = activity;
        this.timedItem = timedItem;
    }

    @Override
    public final void onSuccess() {
        activity.showAccessState(timedItem);
    }

    @Override
    public final void onError(Error error) {
        new StringBuilder("onError() - ERROR - ").append(error);
    }
}
