package com.vr.deer.utils;

import android.app.Activity;

import com.d.a.b_2;
import com.vr.deer.R;

/**
 * Factory methods for alerters built from an Activity. Each overload repeats its shared values, so
 * a change to one kind must be made in every overload of that kind.
 */
public class DialogUtils {

    /**
     * Error overloads share colorRed and 800L. Those without an icon argument use
     * ic_error_white_24dp, resolved to a Drawable through the activity.
     */
    public static b_2 getErrorAlerter(Activity activity, String header, String text) {
        return b_2.a(activity)
                .a(header)
                .b(false)
                .b(text)

                .a(800L)
                .a(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_white_24dp))

                .a(R.color.colorRed);

    }

    /**
     * Here the icon is passed as a resource id rather than as a Drawable, so it goes through a
     * different call than the overload above.
     */
    public static b_2 getErrorAlerter(Activity activity, String header, String text, int iconDrawable) {
        return b_2.a(activity)
                .a(header)
                .b(text)
                .b(false)
                .a(800L)
                .b(iconDrawable)
                .a(R.color.colorRed);
    }

    public static b_2 getErrorAlerter(Activity activity, String header, int iconDrawable) {
        return b_2.a(activity)
                .a(header)

                .b(false)
                .b(iconDrawable)

                .a(800L)

                .a(R.color.colorRed);
    }


    public static b_2 getErrorAlerter(Activity activity, String header) {
        return b_2.a(activity)
                .a(header)
                .b(false)

                .a(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_white_24dp))
                .a(800L)

                .a(R.color.colorRed);

    }

    /**
     * ContentOnly variants set text but no header.
     */
    public static b_2 getErrorAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return b_2.a(activity)
                .b(text)
                .b(false)

                .b(iconDrawable)

                .a(800L)

                .a(R.color.colorRed);

    }

    public static b_2 getErrorAlerterContentOnly(Activity activity, String text) {
        return b_2.a(activity)
                .b(text)
                .b(false)

                .a(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_error_white_24dp))
                .a(800L)

                .a(R.color.colorRed);

    }

    /**
     * Warning overloads share colorYellow and 1000L. The default icon is ic_warning_white_24dp.
     */
    public static b_2 getWarningAlerter(Activity activity, String header, String text) {
        return b_2.a(activity)
                .a(header)
                .b(false)
                .b(text)
                .a(1000L)
                .b(R.drawable.ic_warning_white_24dp)

                .a(R.color.colorYellow);
    }

    public static b_2 getWarningAlerter(Activity activity, String header, String text, int iconDrawable) {
        return b_2.a(activity)
                .a(header)
                .b(false)
                .b(text)
                .b(iconDrawable)
                .a(1000L)

                .a(R.color.colorYellow);
    }

    public static b_2 getWarningAlerter(Activity activity, String text) {
        return b_2.a(activity)
                .a(1000L)
                .b(text)
                .b(false)
                .b(R.drawable.ic_warning_white_24dp)
                .a(R.color.colorYellow);
    }

    public static b_2 getWarningAlerter(Activity activity, String header, int iconDrawable) {
        return b_2.a(activity)
                .a(header)
                .b(false)
                .a(1000L)
                .b(iconDrawable)

                .a(R.color.colorYellow);
    }

    public static b_2 getWarningAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return b_2.a(activity)
                .b(text)
                .b(iconDrawable)

                .b(false)

                .a(1000L)

                .a(R.color.colorYellow);
    }

    public static b_2 getWarningAlerterContentOnly(Activity activity, String text) {
        return b_2.a(activity)
                .b(text)
                .a(1000L)
                .b(false)
                .b(R.drawable.ic_warning_white_24dp)

                .a(R.color.colorYellow);
    }


    /**
     * Success overloads share colorPrimary and 400L. The default icon is
     * ic_check_circle_white_24dp.
     */
    public static b_2 getSuccessAlerter(Activity activity, String header, String text, int iconDrawable) {
        return b_2.a(activity)
                .a(header)
                .b(text)
                .b(iconDrawable)
                .b(false)
                .a(400L)
                .a(R.color.colorPrimary);
    }

    public static b_2 getSuccessAlerter(Activity activity, String header, String text) {
        return b_2.a(activity)
                .a(header)
                .a(400L)
                .b(text)
                .b(false)
                .b(R.drawable.ic_check_circle_white_24dp)

                .a(R.color.colorPrimary);
    }

    public static b_2 getSuccessAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return b_2.a(activity)
                .b(text)
                .b(iconDrawable)
                .b(false)
                .a(400L)
                .a(R.color.colorPrimary);
    }

    public static b_2 getSuccessAlerterContentOnly(Activity activity, String text) {
        return b_2.a(activity)
                .b(text)
                .a(400L)
                .b(false)

                .b(R.drawable.ic_check_circle_white_24dp)
                .a(R.color.colorPrimary);
    }

    /**
     * There is no color call here, unlike the error, warning and success variants.
     */
    public static b_2 getNormalAlerterContentOnly(Activity activity, String text, int iconDrawable) {
        return b_2.a(activity)
                .b(text)
                .b(false)
                .b(iconDrawable)
                .a(400L);
    }

    /**
     * The loading variant sets none of the 800/1000/400 values and takes colorWhite through a
     * different call. Its flag calls differ too, so copy it with care.
     */
    public static b_2 getLoadingAlerter(Activity activity, String message) {
        return b_2.a(activity)
                .b(message)
                .b(false)
                .c(true)
                .a(true)
                .d(false)
                .c(R.color.colorWhite);
    }
}
