/*
 * Holds one chat message as it arrives in push data, with its fields filled by Gson from the JSON.
 * The messaging service uses it to look up the conversation and build the stored message.
 */
package com.vr.deer.fcm;

import java.io.Serializable;
import java.util.Date;

public class FCMChatMessage implements Serializable {
    private Integer sender;
    private Integer receiver;
    private String body;
    private String messageId;
    private String thread;
    private Date timestamp;
    private String xmpp;

    /**
     * getFrom and getTo return the sender and receiver fields; the service compares getFrom with
     * each participant's uid.
     */
    public Integer getFrom() {
        return sender;
    }

    public Integer getTo() {
        return receiver;
    }

    public String getBody() {
        return body;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getThread() {
        return thread;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getXmpp() {
        return xmpp;
    }
}
