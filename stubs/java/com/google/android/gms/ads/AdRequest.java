// Stand-in for AdMob's AdRequest (com.google.android.gms.ads, play-services-ads is not served):
// an ad request with no targeting; the stand-in ads answer every request with "no fill".
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
