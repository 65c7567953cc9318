/*
 * Row holder for system notices. Its two views are bound from the row layout at construction. Each
 * bind copies only the message text into the notice text view and ignores the author and the time.
 */
package com.vr.deer.controller.conversation;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.vr.deer.R;

public class ConversationSystemTextMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ConversationMessage> {

    @BindView(R.id.system_message_root)
    RelativeLayout rootLayout;
    @BindView(R.id.conversation_system_message)
    TextView tvSystemMsg;

    @Override
    public void onBind(ConversationMessage message) {
        tvSystemMsg.setText(message.getText());
    }

    public ConversationSystemTextMessageViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
