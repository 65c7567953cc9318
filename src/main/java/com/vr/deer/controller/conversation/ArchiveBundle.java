/*
 * Holds a date and a sender string, both set once in the constructor and read back through
 * getters.
 */
package com.vr.deer.controller.conversation;

import java.util.Date;

public class ArchiveBundle {
    private Date from;
    private String sender;

    public ArchiveBundle(Date from, String sender) {
        this.from = from;
        this.sender = sender;
    }

    public Date getFrom() {
        return from;
    }

    public String getSender() {
        return sender;
    }
}
