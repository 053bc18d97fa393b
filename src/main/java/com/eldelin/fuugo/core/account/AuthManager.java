/*
 * Holds the account's auth setup in public fields set from outside: provider, auth type and login
 * key. It counts as configured once a provider exists, and initialize forwards to it, so provider
 * must be set first.
 */
package com.eldelin.fuugo.core.account;

import android.content.Context;

public final class AuthManager {

    public enum AuthType {
        NONE, LOGINWALL, PAYWALL, OCTOSHAPE_PAYWALL, ADOBE_PASS
    }

    public ProductProvider provider = null;
    public AuthType authType = AuthType.NONE;
    public LoginKey loginKey = null;

    public final boolean isConfigured() {
        return provider != null;
    }

    public final LoginKey getLoginKey(final Context context, final String dev_id) {
        // Login keys are only issued for OCTOSHAPE_PAYWALL; any other type throws
        // IllegalStateException.
        if (authType != AuthType.OCTOSHAPE_PAYWALL) {
            throw new IllegalStateException("You must call configureOctoshapeSpecial() first!");
        }
        return LoginKey.create(context, dev_id);
    }

    public final void initialize(final Context context) {
        provider.initialize(context);
    }
}
