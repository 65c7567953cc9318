// Stand-in for Play Billing 1.x SkuDetails (com.android.billingclient.api; the app names it h):
// a product's details, read from their JSON as Play sends it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class h {
    private final JSONObject json;

    public h(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    String getSku() {
        return json.optString("productId");
    }

    /** getPrice */
    public String c() {
        return json.optString("price");
    }
}
