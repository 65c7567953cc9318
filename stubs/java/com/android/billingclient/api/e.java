// Stand-in for Play Billing 1.x BillingFlowParams (com.android.billingclient.api; the app names it
// e): the product a purchase flow is for.
package com.android.billingclient.api;

public class e {
    final h skuDetails;

    private e(h skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** newBuilder */
    public static Builder i() {
        return new Builder();
    }

    public static class Builder {
        private h skuDetails;

        /** setSkuDetails */
        public Builder a(h skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** build */
        public e a() {
            return new e(skuDetails);
        }
    }
}
