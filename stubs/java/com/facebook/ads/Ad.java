// Stand-in for Facebook Audience Network's Ad (com.facebook.ads): an ad that can be loaded. The
// stand-in ads load nothing (see NativeAdBase).
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
