/*
 * Serializable record of an outgoing message body with its address, id, receiver and thread. It
 * starts in the pending state with zero retries, the chat type and the creation time as its
 * timestamp. Setters then change its state, retry count, timestamp, next resend time and address.
 */
package com.vr.deer.controller.conversation;

import java.io.Serializable;
import java.util.Date;

public class PendingMessage implements Serializable {
    private String xmpp;
    private String id;
    private State state;
    private int retry;
    private Date timestamp;
    /**
     * Null until setNextResendTime is called; the constructor leaves it unset.
     */
    private Date nextResendTime;
    private String body;
    private String threadID;
    /**
     * Boxed, so it is null if the constructor receives null.
     */
    private Integer receiver;
    private MessageType type;

    public PendingMessage(String xmpp, String id, String body, Integer receiver, String threadID) {
        this.state = State.pending;
        this.retry = 0;
        this.type = MessageType.chat;
        this.xmpp = xmpp;
        this.id = id;
        this.body = body;
        this.receiver = receiver;
        this.threadID = threadID;
        this.timestamp = new Date();
    }

    public State getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getXmpp() {
        return xmpp;
    }

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getThreadID() {
        return threadID;
    }

    public int getRetry() {
        return retry;
    }

    public Integer getReceiver() {
        return receiver;
    }

    public Date getNextResendTime() {
        return nextResendTime;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setNextResendTime(Date nextResendTime) {
        this.nextResendTime = nextResendTime;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setXmpp(String xmpp) {
        this.xmpp = xmpp;
    }

    public enum State {
        pending(0),
        waitingAcknowledge(1);

        /**
         * Integer codes: 0 for pending and 1 for waitingAcknowledge, read through getValue.
         */
        private Integer value;

        State(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * Only one constant exists, and the constructor gives it to every new message.
     */
    public enum MessageType {
        chat,
    }
}
