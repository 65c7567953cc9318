// Stand-in for Play Billing 1.x Purchase (com.android.billingclient.api): a purchase, read from its
// JSON as Play sends it; PurchasesResult is what queryPurchases answers.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        json = new JSONObject(jsonPurchaseInfo);
    }

    /** getSku */
    public String a() {
        return json.optString("productId");
    }

    /** getPurchaseToken */
    public String b() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** getOriginalJson */
    public String c() {
        return originalJson;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** getPurchasesList */
        public List<Purchase> a() {
            return purchases;
        }
    }
}
