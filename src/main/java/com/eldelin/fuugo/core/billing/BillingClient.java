/*
 * Drives in-app billing through a bound IInAppBillingService. Queries and consumption run on a new
 * thread each and report back on the main thread through handler. A purchase is two steps:
 * launchPurchaseFlow stores the listener and item type, then the activity's result must be passed
 * to handleActivityResult, which checks the signature and reports the outcome. Only one purchase
 * can be pending at a time. dispose drops the connection, and the client is not reused after it.
 */
package com.eldelin.fuugo.core.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing service (API version 3): queries products and owned purchases,
 * launches the purchase screen and consumes purchases. Every purchase must carry a signature that
 * the app's public key verifies. The caller binds the service with a {@link BillingServiceConnection}.
 */
public final class BillingClient {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * handleActivityResult answers only results carrying this code, so the activity must pass its
     * onActivityResult arguments through unchanged.
     */
    static final int REQUEST_CODE = 10001;

    public Context context;
    public boolean setupDone = false;
    public ServiceConnection serviceConnection;
    /**
     * Stays null until the caller sets it after binding. The async calls turn a null service into
     * a -1001 result, while launchPurchaseFlow throws instead.
     */
    IInAppBillingService service;

    private final String publicKey;
    /**
     * Every listener except the purchase listener is posted here, so it runs on the main thread
     * whatever thread did the work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the single pending purchase from launch to result; launching again replaces it, and
     * the first listener then never hears back.
     */
    private PurchaseListener purchaseListener;
    private String purchaseType;

    public BillingClient(Context context, String base64PublicKey) {
        // The application context is kept so the client does not hold on to an Activity; dispose
        // sets it to null.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /** Queries the owned purchases and the given products of one type ("inapp" or "subs") off the main thread. */
    public void queryInventoryAsync(final List<String> skus, final InventoryListener listener, final String itemType) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    // Product details are queried only after the owned purchases succeed, so a
                    // failure there leaves skuMap empty.
                    result = queryPurchases(inventory, itemType);
                    if (result.isSuccess()) {
                        result = querySkuDetails(inventory, skus, itemType);
                    }
                } catch (Exception e) {
                    // Also catches a missing service or a null list in a reply, reporting them as
                    // -1001 with the exception text.
                    result = new BillingResult(-1001, "Error refreshing inventory: " + e);
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private BillingResult queryPurchases(Inventory inventory, String itemType) throws Exception {
        String continueToken = null;
        // Owned items come in pages; each reply may carry a continuation token for the next page,
        // and a null or empty token ends the loop.
        do {
            Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0) {
                return new BillingResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Entries in the data and signature lists pair up by index. The first bad signature
            // ends the whole query with -1003, and purchases from earlier entries stay in
            // inventory.
            for (int i = 0; i < data.size(); i++) {
                if (!verify(data.get(i), signatures.get(i))) {
                    return new BillingResult(-1003, "Error refreshing inventory (signature of an owned item).");
                }
                Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                // Keyed by sku, so a later entry with the same sku replaces the earlier one.
                inventory.purchaseMap.put(purchase.sku, purchase);
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return new BillingResult(0, "Inventory refresh successful.");
    }

    private BillingResult querySkuDetails(Inventory inventory, List<String> skus, String itemType) throws Exception {
        // An empty sku list skips the service call and still counts as success.
        if (!skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != 0 || !details.containsKey("DETAILS_LIST")) {
                // A reply with code 0 but no DETAILS_LIST is reported as -1002; otherwise the
                // service's own code is passed on.
                return new BillingResult(response != 0 ? response : -1002, "Error refreshing inventory (querying prices of items).");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails skuDetails = new SkuDetails(json);
                inventory.skuMap.put(skuDetails.sku, skuDetails);
            }
        }
        return new BillingResult(0, "Inventory refresh successful.");
    }

    /** Opens the billing service's purchase screen; its result comes back through {@link #handleActivityResult}. */
    public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener, String payload, String itemType) {
        try {
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, itemType, payload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored only after the service returned a buy intent and before the screen starts, so
            // handleActivityResult can find them when the result arrives.
            purchaseListener = listener;
            purchaseType = itemType;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that handleActivityResult ignores a result belonging to a purchase screen
            // that never opened.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // A RemoteException can only come from getBuyIntent, before the listener is stored, so
            // nothing is left pending for this call.
            listener.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Returns false for a result that is not the purchase screen's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle the result itself when it carries another request
        // code or no purchase is pending.
        if (requestCode != REQUEST_CODE || purchaseListener == null) return false;
        PurchaseListener listener = purchaseListener;
        // Cleared before reporting, so a second delivery of the same result returns false and the
        // listener is called at most once.
        purchaseListener = null;
        BillingResult result;
        Purchase purchase = null;
        // The order matters: a cancel is reported as -1005 even without data. For example,
        // RESULT_OK with RESPONSE_CODE 7 reports code 7, while a missing RESPONSE_CODE counts as 0
        // and goes on to the signature check.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(-1002, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(-1006, "Unknown purchase response.");
        } else if (data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            result = new BillingResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Null purchase data or a null signature makes verify return false, so either is
                // reported as -1003 rather than as a parse error.
                if (!verify(purchaseData, signature)) {
                    result = new BillingResult(-1003, "Signature verification failed.");
                } else {
                    // The type comes from the launch call, since the result intent does not carry
                    // it.
                    purchase = new Purchase(purchaseType, purchaseData, signature);
                    result = new BillingResult(0, "Success");
                }
            } catch (Exception e) {
                // Only an exception thrown while building the Purchase reaches this point, because
                // verify catches its own.
                result = new BillingResult(-1002, "Failed to parse purchase data.");
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes a purchase off the main thread so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        new Thread(new Runnable() {
            public void run() {
                BillingResult result;
                try {
                    // Consumption is keyed by the purchase token; a response of 0 means the item
                    // can be bought again.
                    int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
                    result = new BillingResult(response, response == 0 ? "Consumed " + purchase.sku : "Error consuming " + purchase.sku);
                } catch (Exception e) {
                    result = new BillingResult(-1001, "Error consuming " + purchase + ": " + e);
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        setupDone = false;
        // Unbinds only when a connection and a context are both present. Afterwards every field is
        // cleared, so later async calls fail with -1001.
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        context = null;
        service = null;
        purchaseListener = null;
    }

    /** True when the app's public key verifies the signature of the purchase data (SHA1withRSA). */
    private boolean verify(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The base64 public key is decoded again on every check. A key that fails to decode or
            // parse makes every purchase fail verification.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // no key, a key that is not one, no data or no signature
            return false;
        }
    }
}
