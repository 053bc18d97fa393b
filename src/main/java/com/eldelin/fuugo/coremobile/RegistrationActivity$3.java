package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.utils.Error;

/**
 * Account creation result after login success.
 */
final class RegistrationActivity$3 implements CsmRequest.AccountCreationCallback {
    final RegistrationActivity activity;

    RegistrationActivity$3(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess() {
        Intent result = new Intent();
        // The round-trip address goes back to the caller only when the starting intent had one.
        if (activity.getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
            Parcelable address = activity.getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip");
            result.putExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip", address);
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    @Override
    public final void onError(Error error) {
        // Failures finish with the server's message and detail.
        activity.finishWithError("Failed to create user", error.message, error.detail);
    }
}
