package com.eldelin.fuugo.core.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the details of the asked products and the purchases owned, by sku.
 */
public final class Inventory {

    final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    public final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }
}
