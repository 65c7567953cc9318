/*
 * A list item that carries a chat count and a delegate; the list adapter recognises it by class
 * and draws it as the count row. Its id is always "chat_num_dialog", every other IDialog getter
 * returns null or 0, and setLastMessage ignores its argument.
 */
package com.vr.deer.controller.dialogs;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.List;

public class ConversationDialogNumDialog implements IDialog {
    private long chatNum;
    private ConversationDialogDelegate delegate;

    ConversationDialogNumDialog(long chatNum, ConversationDialogDelegate delegate) {
        this.chatNum = chatNum;
        this.delegate = delegate;
    }

    public ConversationDialogDelegate getDelegate() {
        return delegate;
    }

    public long getChatNum() {
        return chatNum;
    }

    @Override
    public String getId() {
        // Fixed for every instance, so two count rows in one list cannot be told apart by id.
        return "chat_num_dialog";
    }

    @Override
    public String getDialogPhoto() {
        return null;
    }

    @Override
    public String getDialogName() {
        return null;
    }

    @Override
    public List<? extends IUser> getUsers() {
        return null;
    }

    @Override
    public IMessage getLastMessage() {
        return null;
    }

    @Override
    public void setLastMessage(IMessage lastMessage) {

    }

    @Override
    public int getUnreadCount() {
        return 0;
    }
}
