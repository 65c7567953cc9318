/*
 * Smack connection listener whose callbacks take no action; connected only reads the
 * authentication flag and discards it.
 */
package com.vr.deer.socket;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPListener implements ConnectionListener {

    @Override
    public void connected(XMPPConnection xmppConnection) {
        xmppConnection.isAuthenticated();
    }

    @Override
    public void authenticated(XMPPConnection xmppConnection, boolean b) {

    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }
}
