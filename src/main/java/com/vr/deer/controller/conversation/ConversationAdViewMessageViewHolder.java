/*
 * Row holder that shows a banner ad inside the message list. The ad view is bound from the row
 * layout when the holder is created. Every bind then issues a fresh ad request and ignores the
 * message's content.
 */
package com.vr.deer.controller.conversation;

import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.vr.deer.R;

public class ConversationAdViewMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ConversationMessage> {

    @BindView(R.id.conversation_top_adView)
    AdView adView;

    public ConversationAdViewMessageViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void onBind(ConversationMessage adViewMessage) {

        adView.loadAd(new AdRequest.Builder().build());
    }
}
