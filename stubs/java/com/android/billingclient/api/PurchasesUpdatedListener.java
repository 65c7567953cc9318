// Stand-in for Play Billing 1.x PurchasesUpdatedListener (com.android.billingclient.api): the
// outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
