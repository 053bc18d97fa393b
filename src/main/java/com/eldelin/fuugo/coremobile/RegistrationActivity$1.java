package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Intent;

import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.utils.Error;

/**
 * Session request result. Each branch acts only while the activity is still alive.
 */
final class RegistrationActivity$1 implements CsmRequest.LoginCallback {
    final RegistrationActivity activity;

    RegistrationActivity$1(RegistrationActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onSuccess(String sessionId) {
        if (activity.isAlive()) {
            // The client is set before loading, so the first page finish is handled.
            activity.webView.setWebViewClient(new RegistrationActivity$2 (activity, sessionId));

            activity.loadRegistrationPage(sessionId);
        }
    }

    @Override
    public final void onMalformedResponse() {
        if (activity.isAlive()) {
            // A malformed response cancels with error 3008 in the result extras.
            Intent result = new Intent();
            result.putExtra("com.eldelin.fuugo.core.LoginActivity.error.login", new Error("Malformed response from the server", 3008));
            activity.setResult(Activity.RESULT_CANCELED, result);
            activity.finish();
        }
    }

    @Override
    public final void onError(Error error) {
        new StringBuilder("onError() - ").append(error);
        if (activity.isAlive()) {
            // Other errors end through finishWithError with the error message.
            activity.finishWithError("Request failed!", "Unable to establish session.", error.message);
        }
    }
}
