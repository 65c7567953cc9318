/*
 * Binds an outgoing text message row much like the incoming holder, with three differences. The
 * time line combines the message status and the time through a string resource. A notice icon
 * appears when the send state is timeout. Outgoing bubble drawables are used. The context from
 * setContext supplies that string, the display metrics and the drawables, so setContext must be
 * called before onBind.
 */
package com.vr.deer.controller.conversation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.vr.deer.R;
import com.vr.deer.utils.LinksTransformationMethod;

public class ConversationOutcomingTextMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<ConversationMessage> {
    @BindView(R.id.notice)
    ImageView imgNotice;
    private Context context;

    public ConversationOutcomingTextMessageViewHolder(View itemView) {
        super(itemView);
        // The notice icon is looked up directly here, since this constructor does not call
        // ButterKnife.bind.
        imgNotice = itemView.findViewById(R.id.notice);
    }

    @Override
    public void onBind(ConversationMessage message) {
        super.onBind(message);
        text.setTransformationMethod(new LinksTransformationMethod(context));

        // Status is the first format argument and the formatted time the second; with the default
        // empty status, that slot stays empty.
        String timeAndStatus = String.format(context.getString(R.string.conversation_time_sent), message.getStatus(), DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        time.setText(timeAndStatus);
        time.setTextSize(10);
        time.measure(0, 0);

        bubble.measure(0, 0);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Resetting to wrap content undoes a cap left by an earlier bind of a reused holder.
        // Example: a 400 px time and an 800 px bubble on a 1080 px screen overflow by 120, so the
        // bubble is set to 680 px.
        bubble.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (time.getMeasuredWidth() + bubble.getMeasuredWidth() > screenWidth) {
            bubble.getLayoutParams().width = screenWidth - time.getMeasuredWidth();
        }

        // Any state other than timeout, including null, hides the icon with GONE so that it takes
        // no space.
        if (message.getSendMessageState() == RealmMessage.SendMessageState.timeout) {
            imgNotice.setVisibility(View.VISIBLE);
        } else {
            imgNotice.setVisibility(View.GONE);
        }

        ConversationAuthor user = message.getUser();
        ConversationAuthor prevAuthor = message.getPrevAuthor();
        ConversationAuthor nextAuthor = message.getNextAuthor();

        // The shape follows the neighbour authors, compared by id. No neighbours gives normal;
        // only next matching gives first; only previous matching gives last; both matching gives
        // second; neither matching gives normal.
        if (prevAuthor == null && nextAuthor == null) {
            bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_normal));
        } else if (prevAuthor == null) {
            if (nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_first));
            } else if (!nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_normal));
            }
        } else if (nextAuthor == null) {
            if (prevAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_last));
            } else if (!prevAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_normal));
            }
        } else {
            if (prevAuthor.equals(user) && nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_second));
            } else if (!prevAuthor.equals(user) && !nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_normal));
            } else if (!prevAuthor.equals(user) && nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_first));
            } else if (prevAuthor.equals(user) && !nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_outgoing_last));
            }
        }
    }

    void setContext(Context context) {
        this.context = context;
    }
}
