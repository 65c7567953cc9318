/*
 * Extends the chat library's message list adapter so that text message holders receive the hosting
 * activity before they bind. It also drops messages with the id "SYSTEM" from the selection it
 * reports. The text holders read the context in their own onBind, so it is injected before the
 * superclass binds the row.
 */
package com.vr.deer.controller.conversation;

import android.app.Activity;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter<MESSAGE extends IMessage> extends MessagesListAdapter<MESSAGE> {

    final static short VIEW_TYPE_DATE_HEADER = 130;
    final static short VIEW_TYPE_TEXT_MESSAGE = 131;
    final static short VIEW_TYPE_IMAGE_MESSAGE = 132;

    /**
     * Stays null when the two-argument constructor is used, so text holders would then be given a
     * null context.
     */
    private Activity context;

    public ConversationAdapter(String senderId, ImageLoader imageLoader) {
        super(senderId, imageLoader);
    }

    public ConversationAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader, Activity context) {
        super(senderId, holders, imageLoader);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A positive text view type is cast to the incoming holder and its negation to the
        // outgoing holder; any other view type gets no context.
        if (getItemViewType(position) == VIEW_TYPE_TEXT_MESSAGE) {
            ((ConversationIncomingTextMessageViewHolder) holder).setContext(context);
        } else if (getItemViewType(position) == -VIEW_TYPE_TEXT_MESSAGE) {
            ((ConversationOutcomingTextMessageViewHolder) holder).setContext(context);
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public ArrayList getSelectedMessages() {
        // Copies the superclass selection without system entries; every selected item is cast to
        // ConversationMessage for the id check.
        List list = Stream.of(super.getSelectedMessages()).filter(message -> !((ConversationMessage) message).getId()
            .equals("SYSTEM")).collect(
            Collectors.toList());
        return new ArrayList<>(list);
    }
}
