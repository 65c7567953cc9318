/*
 * Copies the outgoing holder's notice icon into its field by id from a row view, and clears it on
 * unbind.
 */
package com.vr.deer.controller.conversation;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vr.deer.R;

public class ConversationOutcomingTextMessageViewHolder_ViewBinding implements Unbinder {
    private ConversationOutcomingTextMessageViewHolder target;

    public ConversationOutcomingTextMessageViewHolder_ViewBinding(ConversationOutcomingTextMessageViewHolder target,
                                                                  View source) {
        this.target = target;

        // A missing notice id, or a view at that id that is not an ImageView, makes this lookup
        // throw.
        target.imgNotice = Utils.findRequiredViewAsType(source, R.id.notice, "field 'imgNotice'", ImageView.class);
    }

    @Override
    public void unbind() {
        ConversationOutcomingTextMessageViewHolder target = this.target;
        // A repeated unbind throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgNotice = null;
    }
}
