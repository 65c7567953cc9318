/*
 * TransformationMethod that swaps every URLSpan in a TextView's spannable text for a
 * MandiTabsURLSpan, so tapping a link opens it in a custom tab. It edits the TextView's current
 * text in place and returns it. Other views, and text that is not spannable, pass through
 * unchanged.
 */
package com.vr.deer.utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class LinksTransformationMethod implements TransformationMethod {

    Context context;

    public LinksTransformationMethod() {}

    /**
     * The context is handed to each replacement span, which uses it to launch the tab; the
     * no-argument constructor leaves it null.
     */
    public LinksTransformationMethod(Context context) {this.context = context;}

    public CharSequence getTransformation(CharSequence source, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            if (textView.getText() == null)
                return source;

            if (!(textView.getText() instanceof Spannable)) {
                return source;
            }

            Spannable text = (Spannable) textView.getText();
            int start = 0;

            int end = textView.length();

            // getSpans returns a new array, so removing and adding spans inside the loop does not
            // disturb the iteration. A replacement span is itself a URLSpan and is simply wrapped
            // again on a later pass.
            URLSpan[] spans = text.getSpans(start, end, URLSpan.class);

            for (URLSpan urlSpan : spans) {
                int startPoint = text.getSpanStart(urlSpan);
                int endPoint = text.getSpanEnd(urlSpan);

                String urlString = urlSpan.getURL();

                text.removeSpan(urlSpan);

                // The new span keeps the old range but always uses exclusive-exclusive flags.
                text.setSpan(new MandiTabsURLSpan(urlString, context), startPoint, endPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return text;
        }

        return source;
    }

    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
