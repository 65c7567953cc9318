/*
 * Copies the system notice row's text view and root layout into their fields by id, and clears
 * both on unbind; each binding object can unbind only once.
 */
package com.vr.deer.controller.conversation;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class ConversationSystemTextMessageViewHolder_ViewBinding implements Unbinder {
    private ConversationSystemTextMessageViewHolder target;

    public ConversationSystemTextMessageViewHolder_ViewBinding(ConversationSystemTextMessageViewHolder target,
                                                               View source) {
        this.target = target;

        // Both lookups are required, so a row layout that lacks either id fails when the holder is
        // constructed.
        target.tvSystemMsg = Utils.findRequiredViewAsType(source, R.id.conversation_system_message, "field " +
            "'tvSystemMsg'", TextView.class);
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.system_message_root, "field 'rootLayout'",
            RelativeLayout.class);
    }

    @Override
    public void unbind() {
        ConversationSystemTextMessageViewHolder target = this.target;
        // A second unbind throws instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvSystemMsg = null;
        target.rootLayout = null;
    }
}
