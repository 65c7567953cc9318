// Stand-in for Facebook Audience Network's AdChoicesView (com.facebook.ads): the AdChoices badge of
// a native ad; empty, since no ad loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAdBase nativeAd, boolean expandable) {
        super(context);
    }
}
