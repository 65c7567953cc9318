// Stand-in for Play Billing 1.x BillingClientStateListener (com.android.billingclient.api; the
// billing library is not served): the outcome of BillingClient's startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
