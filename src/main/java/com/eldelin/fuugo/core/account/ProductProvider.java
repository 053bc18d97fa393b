package com.eldelin.fuugo.core.account;

import android.content.Context;

import java.util.Vector;

/**
 * initialize is called by AuthManager.initialize. getDeviceId is sent as authentication_id when a
 * playlist is fetched.
 */
public interface ProductProvider {

    void initialize(Context context);

    String getName();

    int getInterval();

    int getLimit();

    int getPriority();

    boolean isReady();

    boolean isLoggedIn();

    String getDeviceId();

    String getAuthenticationId();

    boolean isAuthorized(Context context, String url);

    Subscription getProduct(String productId);

    Vector<String> getProductIds();

    Vector<ProductData> getProductList();

    Vector<ProductData> getProductsFor(Object data);

    /** A CSM provider is always on: without a stored token the user is offered the login */
    default boolean isEnabled() {
        return true;
    }

    /** A stored token is signed in again before the user's access is shown */
    default boolean requiresLogin() {
        return isLoggedIn();
    }

    /** Authenticated in this run, not only holding a token */
    default boolean hasActiveSession() {
        return isReady();
    }

    default boolean isSubscribed() {
        return !getProductIds().isEmpty();
    }

    /** A signed-in user of a paywall needs a subscription to go on */
    default boolean isSubscriptionRequired() {
        return isLoggedIn();
    }
}
