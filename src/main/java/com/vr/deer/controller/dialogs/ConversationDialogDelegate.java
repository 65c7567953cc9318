/*
 * Exposes the hosting Activity to its implementer; the conversation list fragment implements it.
 */
package com.vr.deer.controller.dialogs;

import android.app.Activity;

public interface ConversationDialogDelegate {
    Activity getActivity();
}
