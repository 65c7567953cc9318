/*
 * Chat-list entry for one conversation, read by the chat library's dialog list through its IDialog
 * getters: an id, a display name, two authors, the latest message and an unread count, all set
 * once by the constructor. The fragment changes a row's last message by building a new instance
 * and replacing the row by id.
 */
package com.vr.deer.controller.dialogs;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.vr.deer.controller.conversation.ConversationAuthor;
import com.vr.deer.controller.conversation.ConversationMessage;

import java.util.ArrayList;

public class ConversationDialog implements IDialog<ConversationMessage> {
    private String id, dialogName;
    private int unreadCount = 0;
    private ArrayList<ConversationAuthor> conversationAuthors;
    private ConversationMessage lastMessage;

    public ConversationDialog(String id,
                              String dialogName,
                              ArrayList<ConversationAuthor> conversationAuthors,
                              ConversationMessage lastMessage,
                              int unreadCount) {
        this.id = id;
        this.dialogName = dialogName;
        this.conversationAuthors = conversationAuthors;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    @Override
    public ArrayList<ConversationAuthor> getUsers() {
        return conversationAuthors;
    }

    @Override
    public ConversationMessage getLastMessage() {
        return lastMessage;
    }

    @Override
    public void setLastMessage(ConversationMessage message) {

    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * No photo is supplied for any conversation row.
     */
    @Override
    public String getDialogPhoto() {
        return null;
    }
}
