package com.vr.deer.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.vr.deer.R;

/**
 * Colours of the app's palette, theme colour look-ups and small view helpers.
 */
public class UiUtils {

    public static int getPrimaryColor(Context context) {
        return themeAttributeToColor(R.attr.colorPrimary, context, R.color.colorPrimary);
    }

    public static int getWhite(Context context) {
        return context.getColor(R.color.colorWhite);
    }

    public static int getColorGrey(Context context) {
        return context.getColor(R.color.colorGrey);
    }

    public static int getColorDarkGrey(Context context) {
        return context.getColor(R.color.colorDarkGrey);
    }

    public static int getMaleBlue(Context context) {
        return context.getColor(R.color.maleBlue);
    }

    public static int getFemaleRed(Context context) {
        return context.getColor(R.color.femaleRed);
    }

    /**
     * The colour the context's theme gives the attribute, or the fallback colour resource when the
     * theme has none.
     */
    public static int themeAttributeToColor(int attrRes, Context context, int fallbackColorRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrRes, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getColor(fallbackColorRes);
    }

    /** Puts the replacement in the old view's place in its parent, with the same layout params. */
    public static void replaceView(View old, View replacement) {
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        replacement.setId(old.getId());
        parent.removeView(old);
        parent.addView(replacement, index, old.getLayoutParams());
    }

    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
