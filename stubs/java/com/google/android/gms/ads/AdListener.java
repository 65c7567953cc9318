// Stand-in for AdMob's AdListener (com.google.android.gms.ads, play-services-ads is not served):
// ad events, empty by default. The stand-in ads only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
