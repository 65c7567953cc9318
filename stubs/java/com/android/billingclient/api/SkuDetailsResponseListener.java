// Stand-in for Play Billing 1.x SkuDetailsResponseListener (com.android.billingclient.api): the
// answer of BillingClient's querySkuDetailsAsync (SkuDetails is h).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<h> skuDetailsList);
}
