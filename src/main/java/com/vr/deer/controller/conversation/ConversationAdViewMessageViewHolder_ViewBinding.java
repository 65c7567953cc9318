/*
 * Copies the ad row holder's single ad view into its field by id and clears it on unbind;
 * ButterKnife.bind in the holder's constructor creates this binding.
 */
package com.vr.deer.controller.conversation;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.vr.deer.R;

public class ConversationAdViewMessageViewHolder_ViewBinding implements Unbinder {
    private ConversationAdViewMessageViewHolder target;

    public ConversationAdViewMessageViewHolder_ViewBinding(ConversationAdViewMessageViewHolder target, View source) {
        this.target = target;

        target.adView = Utils.findRequiredViewAsType(source, R.id.conversation_top_adView, "field 'adView'", AdView.class);
    }

    @Override
    public void unbind() {
        ConversationAdViewMessageViewHolder target = this.target;
        // Unbinding twice throws, since the first call nulls target before it clears the field.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.adView = null;
    }
}
