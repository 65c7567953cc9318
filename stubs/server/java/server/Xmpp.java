// Stand-in for the app's REST server, XMPP side: registers users on the XMPP stand-in (prosody,
// domain "ejabberd", 127.0.0.1:5222, no TLS) and sends them messages as the server user 1@ejabberd.
package server;

import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

/**
 * Host from the system property deer.xmpp.host (default 127.0.0.1). The server's own account "1"
 * has the password from deer.xmpp.secret (default "deer-server-secret"). Every failure is logged
 * and reported, never thrown, so the REST side works without prosody.
 */
class Xmpp {
    enum Registration { created, exists, failed }

    static final String DOMAIN = "ejabberd";
    private final String host = System.getProperty("deer.xmpp.host", "127.0.0.1");
    private final String secret = System.getProperty("deer.xmpp.secret", "deer-server-secret");
    private XMPPTCPConnection server;

    private XMPPTCPConnectionConfiguration.Builder config() throws Exception {
        return XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN)
                .setHostAddress(InetAddress.getByName(host))
                .setPort(5222)
                .setConnectTimeout(3000)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
    }

    /** In-band registration (XEP-0077) of username with password. */
    synchronized Registration register(String username, String password) {
        XMPPTCPConnection connection = null;
        try {
            connection = new XMPPTCPConnection(config().build());
            connection.connect();
            AccountManager accounts = AccountManager.getInstance(connection);
            accounts.sensitiveOperationOverInsecureConnection(true);
            accounts.createAccount(Localpart.from(username), password);
            return Registration.created;
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getStanzaError().getCondition() == StanzaError.Condition.conflict) {
                return Registration.exists;
            }
            log("registering " + username + " failed: " + e);
            return Registration.failed;
        } catch (Exception e) {
            log("registering " + username + " failed: " + e);
            return Registration.failed;
        } finally {
            if (connection != null && connection.isConnected()) connection.disconnect();
        }
    }

    /** Logs in as the server user "1", registering it first when it does not exist yet. */
    private boolean serverConnected() {
        if (server != null && server.isAuthenticated()) return true;
        if (server != null && server.isConnected()) server.disconnect();
        server = null;
        if (register("1", secret) == Registration.failed) return false;
        try {
            XMPPTCPConnection connection = new XMPPTCPConnection(config().setUsernameAndPassword("1", secret).build());
            connection.connect().login();
            server = connection;
            return true;
        } catch (Exception e) {
            log("server login as 1@" + DOMAIN + " failed: " + e);
            return false;
        }
    }

    synchronized void start() {
        if (serverConnected()) log("logged in as 1@" + DOMAIN);
    }

    /** Sends body from 1@ejabberd to uid@ejabberd with the given message type. */
    synchronized boolean send(int uid, Message.Type type, String body) {
        if (!serverConnected()) return false;
        try {
            Message message = new Message(JidCreate.entityBareFrom(uid + "@" + DOMAIN));
            message.setType(type);
            message.setBody(body);
            server.sendStanza(message);
            return true;
        } catch (Exception e) {
            log("sending to " + uid + " failed: " + e);
            return false;
        }
    }

    synchronized void stop() {
        if (server != null && server.isConnected()) server.disconnect();
        server = null;
    }

    static void log(String text) {
        System.out.println("[deer-server] xmpp: " + text);
    }
}
