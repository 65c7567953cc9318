/*
 * Builds top-of-screen snackbars for a new invitation and for a new message. Each has the primary
 * color as background, white text and action color, and a touch handler that dismisses it when the
 * finger lifts. The methods return the snackbar without calling show(), so the caller shows it.
 */
package com.vr.deer.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.vr.deer.R;

public class SnackBarUtils {
    public static TSnackbar getNewInvitationSnackbar(View view) {
        // The text comes from a string resource resolved through the given view's context.
        final TSnackbar snackbar = TSnackbar.make(view, view.getContext().getString(R.string.snackbar_new_invitation), 0);
        snackbar.setActionTextColor(UiUtils.getWhite(view.getContext()));
        // getView() returns the snackbar's own layout, so the background color and touch listener
        // apply to the whole bar.
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(UiUtils.getPrimaryColor(view.getContext()));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(UiUtils.getWhite(view.getContext()));
        snackbarView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Action 1 is MotionEvent.ACTION_UP, so dismiss() runs on finger lift; returning false
                // leaves the touch unconsumed.
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                snackbar.dismiss();
                return false;
            }
        });
        return snackbar;
    }

    /**
     * Identical to getNewInvitationSnackbar except for the new-message string resource.
     */
    public static TSnackbar getNewMessageSnackbar(View view) {
        final TSnackbar snackbar = TSnackbar.make(view, view.getContext().getString(R.string.snackbar_new_message), 0);
        snackbar.setActionTextColor(UiUtils.getWhite(view.getContext()));
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(UiUtils.getPrimaryColor(view.getContext()));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(UiUtils.getWhite(view.getContext()));
        snackbarView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                snackbar.dismiss();
                return false;
            }
        });
        return snackbar;
    }
}
