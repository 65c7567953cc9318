// Stand-in for Play Billing 1.x BillingClient (com.android.billingclient.api; the Play Store
// billing service is not available here). It answers UNPAID: the connection sets up, every product
// asked about is listed at PRICE, a purchase flow ends with ITEM_UNAVAILABLE and no purchase, and
// queryPurchases finds none. Callbacks come later on the main thread, none after endConnection.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    /** The price at which the stand-in's store lists every product. */
    static final String PRICE = "US$0.99";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /** newBuilder */
    public static Builder a(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /** setListener */
        public Builder a(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /** startConnection */
    public void a(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    /** endConnection */
    public void a() {
        handler.removeCallbacksAndMessages(null);
    }

    /** querySkuDetailsAsync */
    public void a(i params, SkuDetailsResponseListener listener) {
        List<h> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                details.add(new h(new JSONObject().put("productId", sku).put("type", params.skuType)
                        .put("price", PRICE).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    /** launchBillingFlow: returns the flow's response code, also given to the listener. */
    public int a(Activity activity, e params) {
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null));
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    /** queryPurchases */
    public Purchase.PurchasesResult a(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>());
    }
}
