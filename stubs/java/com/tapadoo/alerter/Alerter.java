// Stand-in for Alerter (com.tapadoo.alerter.Alerter, not served here): builds an alert banner shown at
// the top of the activity, with title, text, icon, background colour, progress bar and buttons.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class Alerter {
    private final Activity activity;
    private final Alert alert;

    private Alerter(Activity activity) {
        this.activity = activity;
        this.alert = new Alert(activity);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(String title) {
        alert.setTitle(title);
        return this;
    }

    public Alerter setText(String text) {
        alert.setText(text);
        return this;
    }

    public Alerter setDuration(long duration) {
        alert.duration = duration;
        return this;
    }

    public Alerter setIcon(Drawable icon) {
        alert.setIcon(icon);
        return this;
    }

    /** setIcon from a drawable resource */
    public Alerter setIcon(int iconRes) {
        return setIcon(activity.getDrawable(iconRes));
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        alert.setBackgroundColor(activity.getColor(colorRes));
        return this;
    }

    public Alerter setProgressColorRes(int colorRes) {
        alert.setProgressColor(activity.getColor(colorRes));
        return this;
    }

    /** The stand-in draws no animation. */
    public Alerter enableIconPulse(boolean pulse) {
        return this;
    }

    public Alerter enableProgress(boolean progress) {
        alert.setProgressVisible(progress);
        return this;
    }

    public Alerter enableInfiniteDuration(boolean infinite) {
        alert.infinite = infinite;
        return this;
    }

    public Alerter setDismissable(boolean dismissable) {
        alert.dismissable = dismissable;
        return this;
    }

    public Alerter addButton(CharSequence text, int style, View.OnClickListener listener) {
        alert.addButton(text, style, listener);
        return this;
    }

    /** Replaces an alert already on screen. */
    public Alert show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof Alert) {
                ((Alert) decor.getChildAt(i)).hide();
            }
        }
        decor.addView(alert, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The hide timer starts as soon as the view is added, while the library starts it once the
        // enter animation ends.
        alert.scheduleHide();
        return alert;
    }
}
