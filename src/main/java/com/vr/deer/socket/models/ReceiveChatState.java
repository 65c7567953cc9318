/*
 * Immutable event value pairing a sender and a thread id with the chat state notification received
 * for them.
 */
package com.vr.deer.socket.models;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ReceiveChatState {
    private String from;
    private String threadID;
    private ChatState chatState;

    public ReceiveChatState(String from, String threadID, ChatState chatState) {
        this.from = from;
        this.threadID = threadID;
        this.chatState = chatState;
    }

    public String getFrom() {
        return from;
    }

    public String getThreadID() {
        return threadID;
    }

    public ChatState getChatState() {
        return chatState;
    }
}
