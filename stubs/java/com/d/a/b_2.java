// Stand-in for Alerter (com.tapadoo.alerter.Alerter, not served here): builds an alert banner shown at
// the top of the activity, with title, text, icon, background colour, progress bar and buttons.
package com.d.a;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class b_2 {
    private final Activity activity;
    private final a_2 alert;

    private b_2(Activity activity) {
        this.activity = activity;
        this.alert = new a_2(activity);
    }

    /** create */
    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }

    /** setTitle */
    public b_2 a(String title) {
        alert.setTitle(title);
        return this;
    }

    /** setText */
    public b_2 b(String text) {
        alert.setText(text);
        return this;
    }

    /** setDuration */
    public b_2 a(long duration) {
        alert.duration = duration;
        return this;
    }

    /** setIcon */
    public b_2 a(Drawable icon) {
        alert.setIcon(icon);
        return this;
    }

    /** setIcon from a drawable resource */
    public b_2 b(int iconRes) {
        return a(activity.getDrawable(iconRes));
    }

    /** setBackgroundColorRes */
    public b_2 a(int colorRes) {
        alert.setBackgroundColor(activity.getColor(colorRes));
        return this;
    }

    /** setProgressColorRes */
    public b_2 c(int colorRes) {
        alert.setProgressColor(activity.getColor(colorRes));
        return this;
    }

    /** enableIconPulse: the stand-in draws no animation */
    public b_2 b(boolean pulse) {
        return this;
    }

    /** enableProgress */
    public b_2 c(boolean progress) {
        alert.setProgressVisible(progress);
        return this;
    }

    /** enableInfiniteDuration */
    public b_2 a(boolean infinite) {
        alert.infinite = infinite;
        return this;
    }

    /** setDismissable */
    public b_2 d(boolean dismissable) {
        alert.dismissable = dismissable;
        return this;
    }

    /** addButton */
    public b_2 a(CharSequence text, int style, View.OnClickListener listener) {
        alert.addButton(text, style, listener);
        return this;
    }

    /** show: replaces an alert already on screen */
    public a_2 a() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof a_2) {
                ((a_2) decor.getChildAt(i)).a();
            }
        }
        decor.addView(alert, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        alert.scheduleHide();
        return alert;
    }
}
