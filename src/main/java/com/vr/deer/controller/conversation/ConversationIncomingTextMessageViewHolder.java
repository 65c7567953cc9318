/*
 * Binds an incoming text message row once the library has filled in the text and time. It adds
 * link handling, shows the time in a small font, and caps the bubble width so that bubble and time
 * fit on screen. It then picks a bubble background from whether the neighbouring messages share
 * this message's author. The context from setContext supplies the display metrics and drawables,
 * so setContext must be called before onBind.
 */
package com.vr.deer.controller.conversation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.vr.deer.R;
import com.vr.deer.utils.LinksTransformationMethod;

public class ConversationIncomingTextMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<ConversationMessage> {

    private Context context;

    public ConversationIncomingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(ConversationMessage message) {
        super.onBind(message);
        text.setTransformationMethod(new LinksTransformationMethod(context));
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        time.setTextSize(10);
        // measure(0, 0) passes an unspecified spec, so the measured widths are the views' natural,
        // unconstrained sizes.
        time.measure(0, 0);
        bubble.measure(0, 0);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The width is reset to wrap content first, because a reused holder may still carry a
        // fixed width from an earlier bind. Example: on a 1080 px screen, a 900 px bubble and a
        // 200 px time make 1100 > 1080, so the bubble width becomes 880.
        bubble.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (bubble.getMeasuredWidth() + time.getMeasuredWidth() > screenWidth) {
            bubble.getLayoutParams().width = screenWidth - time.getMeasuredWidth();
        }

        ConversationAuthor user = message.getUser();
        ConversationAuthor prevAuthor = message.getPrevAuthor();
        ConversationAuthor nextAuthor = message.getNextAuthor();

        // No neighbours gives the normal shape. Only the next author matching gives first, only
        // the previous author matching gives last, and both matching gives second. Matching uses
        // ConversationAuthor.equals, which compares ids.
        if (prevAuthor == null && nextAuthor == null) {
            bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_normal));
        } else if (prevAuthor == null) {
            if (nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_first));
            } else if (!nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_normal));
            }
        } else if (nextAuthor == null) {
            if (prevAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_last));
            } else if (!prevAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_normal));
            }
        } else {
            if (prevAuthor.equals(user) && nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_second));
            } else if (!prevAuthor.equals(user) && !nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_normal));
            } else if (!prevAuthor.equals(user) && nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_first));
            } else if (prevAuthor.equals(user) && !nextAuthor.equals(user)) {
                bubble.setBackground(context.getDrawable(R.drawable.chat_bubble_incoming_last));
            }
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

}
