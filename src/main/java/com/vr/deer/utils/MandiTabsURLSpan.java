/*
 * URLSpan whose click opens its URL in a Custom Tab, launched with the context given at
 * construction instead of the default browser intent.
 */
package com.vr.deer.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

public class MandiTabsURLSpan extends URLSpan {
    Context context;

    public MandiTabsURLSpan(String url, Context context) { super(url); this.context = context;}

    /**
     * Rebuilds the URL from a parcel; the context is not parcelled, so it has to be passed in
     * again.
     */
    public MandiTabsURLSpan(Parcel src, Context context) { super(src); this.context = context;}

    public void onClick(View widget) {
        String urlString = getURL();

        CustomTabsIntent intent;
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

        // Open the link in a custom tab
        intent = intentBuilder.build();

        intent.launchUrl(context, Uri.parse(urlString));
    }
}
