/*
 * Sends XMPP chat-state notifications with one cached manager per connection, skipping any state
 * that matches the last one recorded for that chat. getInstance keeps managers in a weak map keyed
 * by connection. The constructor advertises the chat-states namespace through service discovery.
 * sendCurrentState records the new state via updateChatState first, then sends a chat-type message
 * carrying the state extension and the thread id.
 */
package com.vr.deer.socket;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

public class CustomeChatStateManager {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    /**
     * Weak keys let a chat's entry disappear once the Chat itself is no longer referenced.
     */
    private final Map<Chat, ChatState> chatStates = new WeakHashMap<Chat, ChatState>();
    /**
     * Held weakly so this manager does not keep the connection alive; connection() returns null
     * after the connection is collected.
     */
    final WeakReference<XMPPConnection> weakConnection;

    private static final Map<XMPPConnection, CustomeChatStateManager> INSTANCES = new WeakHashMap<XMPPConnection, CustomeChatStateManager>();


    public CustomeChatStateManager(XMPPConnection connection) {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        sdm.addFeature(NAMESPACE);
        this.weakConnection = new WeakReference<XMPPConnection>(connection);
    }


    /**
     * Synchronized on the class so two threads cannot create two managers for one connection.
     * Calling the public constructor directly bypasses this cache.
     */
    public static synchronized CustomeChatStateManager getInstance(XMPPConnection connection) {
        CustomeChatStateManager manager = INSTANCES.get(connection);

        if (manager == null) {
            manager = new CustomeChatStateManager(connection);
            INSTANCES.put(connection, manager);
        }

        return manager;
    }

    public void sendCurrentState(ChatState currentState, final Chat chat,String threadId) throws SmackException.NotConnectedException, InterruptedException {
        if (chat == null || currentState == null) {
            throw new IllegalArgumentException("Arguments cannot be null.");
        }
        // The state is recorded before sending, so if sendStanza throws, a later call with the
        // same state returns here without sending.
        if (!updateChatState(chat, currentState)) return;

        Message message = new Message();
        message.addExtension(new ChatStateExtension(currentState));
        message.setType(Message.Type.chat);
        message.setTo(chat.getXmppAddressOfChatPartner());
        message.setThread(threadId);
        connection().sendStanza(message);
    }

    private synchronized boolean updateChatState(final Chat chat, ChatState currentChatState) {
        // Compares by identity, which holds for enum constants. A chat with no entry yields null,
        // so its first state always counts as a change.
        if (chatStates.get(chat) != currentChatState) {
            chatStates.put(chat, currentChatState);
            return true;
        }
        return false;
    }



    private final XMPPConnection connection() {
        return weakConnection.get();
    }
}
