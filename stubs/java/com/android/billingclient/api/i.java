// Stand-in for Play Billing 1.x SkuDetailsParams (com.android.billingclient.api; the app names it
// i, its Builder a_2): which products querySkuDetailsAsync asks about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class i {
    final List<String> skus;
    final String skuType;

    private i(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();
        private String skuType;

        /** setSkusList */
        public a_2 a(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** setType */
        public a_2 a(String type) {
            skuType = type;
            return this;
        }

        /** build */
        public i a() {
            return new i(skus, skuType);
        }
    }
}
