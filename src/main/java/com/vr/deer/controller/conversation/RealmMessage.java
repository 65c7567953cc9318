/*
 * Stores one chat message as a Realm object, built from three sources: an outgoing message through
 * create, or an incoming socket message or push chat message through the two load methods. Every
 * public getter and setter goes through the matching realmGet$/realmSet$ accessor rather than
 * touching the field directly. Ids come from generateNextID, which reads the current maximum id in
 * the given Realm, so all three building paths need an open Realm. The send state is kept as an
 * Integer and converted through the nested SendMessageState enum.
 */
package com.vr.deer.controller.conversation;

import com.vr.deer.fcm.FCMChatMessage;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.socket.models.MessageData;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * RealmMessage holds the information of each message.
 */

public class RealmMessage extends RealmObject {

    public void setReceiver(Integer receiver) {
        realmSet$receiver(receiver);
    }

    public Integer getReceiver() {
        return realmGet$receiver();
    }

    /**
     * Read and written only through setReceiver/getReceiver; no constructor or load method sets
     * it, so it stays null until a caller does.
     */
    private Integer receiver;
    private Integer id;

    private String xmpp;
    private String body;
    private Integer from;
    private Boolean isSender;
    private Date timestamp;
    private Boolean received;
    public void setReceived(Boolean received) {
        realmSet$received(received);
    }
    public void setXmpp(String xmpp) {realmSet$xmpp(xmpp);}
    private Conversation conversation;

    /**
     * Holds a SendMessageState value (0, 1 or 2) rather than the enum itself; both constructors
     * start it at 0, which is unacknowledge.
     */
    private Integer sendMessageState;

    public Integer getId() {return realmGet$id();}
    public String getBody() {return realmGet$body();}
    public Boolean isSender() {return realmGet$isSender();}
    public Date getTimestamp() {return realmGet$timestamp();}
    public String getXmpp() {return realmGet$xmpp();}
    public Boolean getReceived() {return realmGet$received();}
    public Conversation getConversation() {return realmGet$conversation();}
    public Integer getFrom() { return realmGet$from();}
    public void setConversation(Conversation conversation) {realmSet$conversation(conversation); }


    /**
     * A null stored value reads as unacknowledge; otherwise the integer is looked up in the enum's
     * map, so 2 gives acknowledged and a value with no constant gives null.
     */
    public SendMessageState getSendMessageState() {
        if (realmGet$sendMessageState() == null) { return SendMessageState.unacknowledge; }
        return SendMessageState.valueOf(realmGet$sendMessageState().intValue());
    }

    public void setSendMessageState(SendMessageState sendMessageState) {
        realmSet$sendMessageState(sendMessageState.getValue());
    }

    /**
     * Leaves id, body, sender and timestamp unset; the load methods fill them in afterwards.
     */
    public RealmMessage() {
        realmSet$received(false);
        realmSet$sendMessageState(0);
    }

    /**
     * Used only by create; stamps the message with the current time and marks it not received.
     */
    private RealmMessage(Integer id, Integer from, String body, Boolean isSender) {
        realmSet$received(false);
        realmSet$sendMessageState(0);
        realmSet$id(id);
        realmSet$from(from);
        realmSet$body(body);
        realmSet$isSender(isSender);
        realmSet$received(false);
        realmSet$timestamp(new Date());
    }

    /**
     * Fills an incoming socket message. The sender id is parsed as an integer from the local part
     * of the bare JID, so a non-numeric local part throws NumberFormatException after id and xmpp
     * are already set but before the rest.
     */
    public void load(Realm realm, MessageData messageData) {
        realmSet$id(generateNextID(realm));
        realmSet$xmpp(messageData.getMessage().getStanzaId());
        realmSet$from(Integer.parseInt(messageData.getEntityBareJid().getLocalpart().toString()));
        realmSet$isSender(false);
        realmSet$body(messageData.getMessage().getBody());
        realmSet$timestamp(messageData.getStamp());
        realmSet$received(true);
    }
    /**
     * Same as the socket version but copies sender id, stanza id, body and timestamp straight from
     * the push message; both versions mark the message as incoming and received.
     */
    public void load(Realm realm, FCMChatMessage chatMessage) {
        realmSet$id(generateNextID(realm));
        realmSet$xmpp(chatMessage.getXmpp());
        realmSet$from(chatMessage.getFrom());
        realmSet$isSender(false);
        realmSet$body(chatMessage.getBody());
        realmSet$timestamp(chatMessage.getTimestamp());
        realmSet$received(true);
    }

    /**
     * Builds an outgoing message (isSender true) with the next id. Nothing here writes it to the
     * realm, and because the id comes from the stored maximum, two messages built before either is
     * stored get the same id.
     */
    @SuppressWarnings("NullableProblems")
    static RealmMessage create(Realm realm, Integer from, String body) {

        Integer primaryKey = generateNextID(realm);

        boolean isSender = true;

        return new RealmMessage(primaryKey, from, body, isSender);
    }

    /**
     * The next id is the current maximum plus one, e.g. max 41 gives 42. With no messages the max
     * is null, intValue throws NullPointerException, and the first id becomes 0. An
     * IllegalStateException reaches the caller unchanged.
     */
    private static Integer generateNextID(Realm realm) {
        try {
            return realm.where(RealmMessage.class).max("id").intValue()+1;
        } catch(NullPointerException | ArrayIndexOutOfBoundsException e) {
            return 0;
        }catch (IllegalStateException e) {
            throw e;
        }
    }

    public String realmGet$body() {
        return body;
    }

    public Conversation realmGet$conversation() {
        return conversation;
    }

    public Integer realmGet$from() {
        return from;
    }

    public Integer realmGet$id() {
        return id;
    }

    public Boolean realmGet$isSender() {
        return isSender;
    }

    public Boolean realmGet$received() {
        return received;
    }

    public Integer realmGet$receiver() {
        return receiver;
    }

    public Integer realmGet$sendMessageState() {
        return sendMessageState;
    }

    public Date realmGet$timestamp() {
        return timestamp;
    }

    public String realmGet$xmpp() {
        return xmpp;
    }

    public void realmSet$body(String body) {
        this.body = body;
    }

    public void realmSet$conversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public void realmSet$from(Integer from) {
        this.from = from;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    public void realmSet$isSender(Boolean isSender) {
        this.isSender = isSender;
    }

    public void realmSet$received(Boolean received) {
        this.received = received;
    }

    public void realmSet$receiver(Integer receiver) {
        this.receiver = receiver;
    }

    public void realmSet$sendMessageState(Integer sendMessageState) {
        this.sendMessageState = sendMessageState;
    }

    public void realmSet$timestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void realmSet$xmpp(String xmpp) {
        this.xmpp = xmpp;
    }

    public enum SendMessageState{
        unacknowledge(0),
        timeout(1),
        acknowledged(2);

        private Integer value;
        /**
         * Maps each stored integer to its constant; filled once by the static block after all
         * constants exist.
         */
        private static Map map = new HashMap();

        SendMessageState(Integer i) {
            this.value = i;
        }

        public Integer getValue(){
            return value;
        }

        static {
            for (SendMessageState messageState : SendMessageState.values()) {
                map.put(messageState.value, messageState);
            }
        }

        /**
         * Lookup by stored integer, separate from the inherited valueOf(String); returns null for
         * any value other than 0, 1 or 2, e.g. valueOf(5).
         */
        public static SendMessageState valueOf(int value) {
            return (SendMessageState) map.get(value);
        }
    }
}
