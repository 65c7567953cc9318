/*
 * Factories for Alerter banners in five styles: error (red, 800 ms), warning (yellow, 1000 ms),
 * success (primary color, 400 ms), normal (library default color, 400 ms), and loading, which has
 * a progress bar and no timeout. Each method only configures and returns the Alerter, so nothing
 * appears until the caller calls show() on it. Every banner turns icon pulsing off. The overloads
 * differ in whether a title, body text or custom icon resource is given; without an icon argument,
 * each style uses its own default drawable.
 */
package com.vr.deer.utils;

import android.app.Activity;

import com.tapadoo.alerter.Alerter;
import com.vr.deer.R;

public class DialogUtils {

    /**
     * Sets a title and body with the default error icon, which is loaded as a Drawable through
     * ContextCompat rather than passed as a resource id.
     */
    public static Alerter getErrorAlerter(Activity activity, String header, String text) {
        return Alerter.create(activity)
                .setTitle(header)
                .enableIconPulse(false)
                .setText(text)

                .setDuration(800L)
                .setIcon(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_white_24dp))

                .setBackgroundColorRes(R.color.colorRed);

    }

    /**
     * iconDrawable is a drawable resource id passed straight to setIcon.
     */
    public static Alerter getErrorAlerter(Activity activity, String header, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setTitle(header)
                .setText(text)
                .enableIconPulse(false)
                .setDuration(800L)
                .setIcon(iconDrawable)
                .setBackgroundColorRes(R.color.colorRed);
    }

    /**
     * Sets a title only, with no body text.
     */
    public static Alerter getErrorAlerter(Activity activity, String header, int iconDrawable) {
        return Alerter.create(activity)
                .setTitle(header)

                .enableIconPulse(false)
                .setIcon(iconDrawable)

                .setDuration(800L)

                .setBackgroundColorRes(R.color.colorRed);
    }


    /**
     * Sets a title only, with the default error icon. Unlike the warning overload that also takes
     * a single string, this one makes the string the title.
     */
    public static Alerter getErrorAlerter(Activity activity, String header) {
        return Alerter.create(activity)
                .setTitle(header)
                .enableIconPulse(false)

                .setIcon(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_white_24dp))
                .setDuration(800L)

                .setBackgroundColorRes(R.color.colorRed);

    }

    /**
     * Sets body text only, with no title, and the given icon resource.
     */
    public static Alerter getErrorAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setText(text)
                .enableIconPulse(false)

                .setIcon(iconDrawable)

                .setDuration(800L)

                .setBackgroundColorRes(R.color.colorRed);

    }

    /**
     * Sets body text only, with the default error icon.
     */
    public static Alerter getErrorAlerterContentOnly(Activity activity, String text) {
        return Alerter.create(activity)
                .setText(text)
                .enableIconPulse(false)

                .setIcon(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_white_24dp))
                .setDuration(800L)

                .setBackgroundColorRes(R.color.colorRed);

    }

    /**
     * The warning defaults pass the icon as a resource id, unlike the error defaults, which load a
     * Drawable.
     */
    public static Alerter getWarningAlerter(Activity activity, String header, String text) {
        return Alerter.create(activity)
                .setTitle(header)
                .enableIconPulse(false)
                .setText(text)
                .setDuration(1000L)
                .setIcon(R.drawable.ic_warning_white_24dp)

                .setBackgroundColorRes(R.color.colorYellow);
    }

    /**
     * Sets a title, a body and an icon resource chosen by the caller.
     */
    public static Alerter getWarningAlerter(Activity activity, String header, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setTitle(header)
                .enableIconPulse(false)
                .setText(text)
                .setIcon(iconDrawable)
                .setDuration(1000L)

                .setBackgroundColorRes(R.color.colorYellow);
    }

    /**
     * The single string becomes body text, not a title, so this builds the same banner as
     * getWarningAlerterContentOnly(activity, text).
     */
    public static Alerter getWarningAlerter(Activity activity, String text) {
        return Alerter.create(activity)
                .setDuration(1000L)
                .setText(text)
                .enableIconPulse(false)
                .setIcon(R.drawable.ic_warning_white_24dp)
                .setBackgroundColorRes(R.color.colorYellow);
    }

    /**
     * Sets a title only, with a custom icon.
     */
    public static Alerter getWarningAlerter(Activity activity, String header, int iconDrawable) {
        return Alerter.create(activity)
                .setTitle(header)
                .enableIconPulse(false)
                .setDuration(1000L)
                .setIcon(iconDrawable)

                .setBackgroundColorRes(R.color.colorYellow);
    }

    public static Alerter getWarningAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setText(text)
                .setIcon(iconDrawable)

                .enableIconPulse(false)

                .setDuration(1000L)

                .setBackgroundColorRes(R.color.colorYellow);
    }

    public static Alerter getWarningAlerterContentOnly(Activity activity, String text) {
        return Alerter.create(activity)
                .setText(text)
                .setDuration(1000L)
                .enableIconPulse(false)
                .setIcon(R.drawable.ic_warning_white_24dp)

                .setBackgroundColorRes(R.color.colorYellow);
    }


    /**
     * Success banners are the shortest, at 400 ms, and use the primary color.
     */
    public static Alerter getSuccessAlerter(Activity activity, String header, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setTitle(header)
                .setText(text)
                .setIcon(iconDrawable)
                .enableIconPulse(false)
                .setDuration(400L)
                .setBackgroundColorRes(R.color.colorPrimary);
    }

    /**
     * Defaults to the check-circle icon.
     */
    public static Alerter getSuccessAlerter(Activity activity, String header, String text) {
        return Alerter.create(activity)
                .setTitle(header)
                .setDuration(400L)
                .setText(text)
                .enableIconPulse(false)
                .setIcon(R.drawable.ic_check_circle_white_24dp)

                .setBackgroundColorRes(R.color.colorPrimary);
    }

    public static Alerter getSuccessAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setText(text)
                .setIcon(iconDrawable)
                .enableIconPulse(false)
                .setDuration(400L)
                .setBackgroundColorRes(R.color.colorPrimary);
    }

    public static Alerter getSuccessAlerterContentOnly(Activity activity, String text) {
        return Alerter.create(activity)
                .setText(text)
                .setDuration(400L)
                .enableIconPulse(false)

                .setIcon(R.drawable.ic_check_circle_white_24dp)
                .setBackgroundColorRes(R.color.colorPrimary);
    }

    /**
     * No background color is set, so the library default applies; the banner has body text and a
     * custom icon only, for 400 ms.
     */
    public static Alerter getNormalAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return Alerter.create(activity)
                .setText(text)
                .enableIconPulse(false)
                .setIcon(iconDrawable)
                .setDuration(400L);
    }

    /**
     * Shows a white progress indicator, never times out and cannot be dismissed by tapping, so
     * code must hide it once the work finishes. Neither a title nor an icon is set.
     */
    public static Alerter getLoadingAlerter(Activity activity, String message) {
        return Alerter.create(activity)
                .setText(message)
                .enableIconPulse(false)
                .enableProgress(true)
                .enableInfiniteDuration(true)
                .setDismissable(false)
                .setProgressColorRes(R.color.colorWhite);
    }
}
