package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service (the one bound with the action
 * com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: it lists the products of
 * its data file (billing.json in the backend stand-in's data folder, property backend.data), owns
 * nothing, and a purchase does not complete (getBuyIntent answers an error). Only tests may set
 * {@link #paid}: then a purchase completes, signed with that key, and stays owned until consumed.
 */
public class InAppBillingService extends Service {

    /** Unpaid while null. Only tests set it, to the private key whose public half the shop holds. */
    public static PrivateKey paid;

    static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** sku -> {type, purchase data, signature, token}; filled only by paid purchases. */
    final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                JSONObject product = findProduct(sku, type);
                if (product != null) details.add(product.toString());
            }
            Bundle reply = reply(OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (findProduct(sku, type) == null) return reply(ITEM_UNAVAILABLE);
            if (paid == null) return reply(ERROR);
            if (owned.containsKey(sku)) return reply(ITEM_ALREADY_OWNED);
            try {
                String token = UUID.randomUUID().toString();
                String data = new JSONObject().put("orderId", "GPA.stand-in." + token).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(paid);
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                owned.put(sku, new String[] { type, data, signature, token });
                // What the purchase screen hands back to the app when it finishes.
                Intent result = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", OK)
                        .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
                Bundle reply = reply(OK);
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, result,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return reply;
            } catch (Exception e) {
                return reply(ERROR);
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
            for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                if (entry.getValue()[0].equals(type)) {
                    skus.add(entry.getKey());
                    data.add(entry.getValue()[1]);
                    signatures.add(entry.getValue()[2]);
                }
            }
            Bundle reply = reply(OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                if (entry.getValue()[3].equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return OK;
                }
            }
            return ITEM_NOT_OWNED;
        }
    };

    static Bundle reply(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The product of the data file with this sku and type ("inapp" or "subs"), or null. */
    static JSONObject findProduct(String sku, String type) {
        try {
            File file = new File(System.getProperty("backend.data", "stubs/backend/data"), "billing.json");
            JSONArray products = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("productId").equals(sku) && product.getString("type").equals(type)) return product;
            }
        } catch (Exception e) {
            // no data file: no products
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
