/*
 * Immutable holder for three strings, a sender, a recipient and an xmpp value, set once through
 * the constructor and only read afterwards.
 */
package com.vr.deer.socket.models;

public class ReceiveReceived{
    private String from;
    private String to;
    private String xmpp;

    public ReceiveReceived(String from, String to, String xmpp) {
        this.from = from;
        this.to = to;
        this.xmpp = xmpp;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getXmpp() {
        return xmpp;
    }
}
