/*
 * Chat message model used by the message list. The id, text, timestamp and author satisfy the
 * library's message interface. Status, the relative-time flag, send state and the neighbouring
 * messages' authors carry extra display data. The neighbour authors are null until set, and the
 * holders treat null as having no adjacent message when they choose a bubble shape.
 */
package com.vr.deer.controller.conversation;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public class ConversationMessage implements IMessage, MessageContentType {

    private String id;
    private String text;
    private Date timestamp;
    private ConversationAuthor author;
    /**
     * Status starts as an empty string, so before setStatus is called the outgoing holder formats
     * an empty string rather than null.
     */
    private String status = "";
    private String elapsedTime = "";
    private boolean showRelativeTime;
    private ConversationAuthor prevAuthor;
    private ConversationAuthor nextAuthor;
    /**
     * The outgoing holder compares this with timeout to decide whether to show its notice icon; it
     * is null until set.
     */
    private RealmMessage.SendMessageState sendMessageState;

    public ConversationMessage(String id, ConversationAuthor author, String text) {
        // Without an explicit timestamp, the message is stamped with the current time when it is
        // constructed.
        this(id, author, text, new Date());
    }

    public ConversationMessage(String id, ConversationAuthor author, String text, Date timestamp) {
        this.id = id;
        this.text = text;
        this.author = author;
        this.timestamp = timestamp;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public ConversationAuthor getUser() {
        return this.author;
    }

    @Override
    public Date getCreatedAt() {
        return this.timestamp;
    }

    /**
     * Package-private; the outgoing holder reads it to build its time line.
     */
    String getStatus() {
        return status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setShowRelativeTime(boolean showRelativeTime) {
        this.showRelativeTime = showRelativeTime;
    }

    public ConversationAuthor getPrevAuthor() {
        return prevAuthor;
    }

    public void setPrevAuthor(ConversationAuthor prevAuthor) {
        this.prevAuthor = prevAuthor;
    }

    public ConversationAuthor getNextAuthor() {
        return nextAuthor;
    }

    public void setNextAuthor(ConversationAuthor nextAuthor) {
        this.nextAuthor = nextAuthor;
    }

    public boolean getShowRelativeTime() {
        return showRelativeTime;
    }

    public void setSendMessageState(RealmMessage.SendMessageState sendMessageState) {
        this.sendMessageState = sendMessageState;
    }

    public RealmMessage.SendMessageState getSendMessageState() {
        return sendMessageState;
    }
}
