package com.vr.deer.controller.conversation;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.stfalcon.chatkit.messages.MessageHolders;

public class ConversationSystemTextMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ConversationMessage> {

    @BindView
    RelativeLayout rootLayout;
    @BindView
    TextView tvSystemMsg;

    /**
     * Shows only the text; author, time and grouping are not used for system messages.
     */
    @Override
    public void onBind(ConversationMessage message) {
        tvSystemMsg.setText(message.getText());
    }

    public ConversationSystemTextMessageViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
