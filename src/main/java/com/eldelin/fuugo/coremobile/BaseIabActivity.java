/*
 * Base activity that first offers activity results to an optional BillingClient, ignores the back
 * key while blockBack is set, and disposes the client when the activity is destroyed.
 */
package com.eldelin.fuugo.coremobile;

import android.content.Intent;

import com.eldelin.fuugo.core.billing.BillingClient;

public class BaseIabActivity extends BaseActivity {

    private boolean dismissing = false;

    /** While set, the back key is ignored. */
    private boolean blockBack = false;

    private BillingClient billing;


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        new StringBuilder("onActivityResult() - ").append(requestCode).append(",").append(resultCode).append(",").append(data);
        // The result reaches super only when billing exists and reports that it did not handle it;
        // when billing is null, super.onActivityResult is not called either.
        if (billing != null
                && !billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        if (!blockBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billing != null) {
            billing.dispose();
        }
        // Cleared after dispose, so later result handling or another destroy skips the disposed
        // client.
        billing = null;
    }

}
