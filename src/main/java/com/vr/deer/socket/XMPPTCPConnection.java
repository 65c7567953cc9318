/*
 * Subclass of Smack's TCP connection that only forwards its configuration to the parent
 * constructor.
 */
package com.vr.deer.socket;

import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XMPPTCPConnection extends org.jivesoftware.smack.tcp.XMPPTCPConnection {
    public XMPPTCPConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

}
