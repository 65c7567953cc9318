/*
 * Copies the conversation screen's views into fields of a ConversationActivity, and clears those
 * fields again. Construction looks up each view by resource id under a source view and assigns it
 * to a field. Unbind nulls the same fields, and each binding object can unbind only once.
 */
package com.vr.deer.controller.conversation;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.stfalcon.chatkit.messages.MessagesList;
import com.vanniktech.emoji.EmojiTextView;
import com.vr.deer.R;

public class ConversationActivity_ViewBinding implements Unbinder {
    private ConversationActivity target;

    public ConversationActivity_ViewBinding(ConversationActivity target) {
        // With no explicit source, the lookups search the window's decor view, so the activity's
        // content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public ConversationActivity_ViewBinding(ConversationActivity target, View source) {
        this.target = target;

        // Each lookup is required: a missing id, or a view of another class at that id, throws an
        // exception whose text uses the field label passed here.
        target.messagesList = Utils.findRequiredViewAsType(source, R.id.conversation_messagesList, "field 'messagesList'", MessagesList.class);
        target.mRootView = Utils.findRequiredViewAsType(source, R.id.conversation_root, "field 'mRootView'", RelativeLayout.class);
        target.mOpponentTitle = Utils.findRequiredViewAsType(source, R.id.conversation_actionbar_opponent_title, "field 'mOpponentTitle'", EmojiTextView.class);
        target.isTyping = Utils.findRequiredViewAsType(source, R.id.conversation_actionbar_typing, "field 'isTyping'", TextView.class);
        target.adViewRoot = Utils.findRequiredViewAsType(source, R.id.conversation_bottom_adView_layout, "field 'adViewRoot'", LinearLayout.class);
        target.bottomAdView = Utils.findRequiredViewAsType(source, R.id.conversation_bottom_adView, "field 'bottomAdView'", AdView.class);
    }

    @Override
    public void unbind() {
        ConversationActivity target = this.target;
        // A second unbind call throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.messagesList = null;
        target.mRootView = null;
        target.mOpponentTitle = null;
        target.isTyping = null;
        target.adViewRoot = null;
        target.bottomAdView = null;
    }
}
