/*
 * Immutable pair of a Smack chat2 Chat and a thread string, both fixed by the constructor.
 */
package com.vr.deer.socket.models;

import org.jivesoftware.smack.chat2.Chat;

public class SmackChatBundle{
    private Chat chat2;
    private String thread;

    public SmackChatBundle(Chat chat2, String thread){
        this.chat2 = chat2;
        this.thread = thread;
    }

    public Chat getChat2() {
        return chat2;
    }

    public String getThread(){
        return this.thread;
    }
}
