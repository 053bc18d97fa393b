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
}
