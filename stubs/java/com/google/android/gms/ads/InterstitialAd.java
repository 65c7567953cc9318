// Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads, play-services-ads is not
// served): loadAd loads nothing and reports "no fill" (AdRequest.ERROR_CODE_NO_FILL) later on the
// main thread to the listener set by then; show has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        Log.w("Ads", "Interstitial ad " + adUnitId + " is not loaded; nothing to show.");
    }
}
