/*
 * Contract through which an implementer supplies an Android Context.
 */
package com.vr.deer.controller.conversation;

import android.content.Context;

public interface ConversationDelegate {
    Context getContextFromAdapter();
}
