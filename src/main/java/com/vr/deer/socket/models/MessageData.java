/*
 * Bundles a received XMPP message with its chat, the peer's bare JID and, when present, its delay
 * information. Sender and recipient are identified by parsing the local part of their JIDs as
 * integers. The stamp falls back to the current time for messages without delay information.
 */
package com.vr.deer.socket.models;

import android.util.Log;

import java.util.Date;
import java.util.Objects;

import org.jxmpp.jid.EntityBareJid;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.joda.time.DateTime;

public class MessageData {
    private EntityBareJid entityBareJid;
    private Message message;
    private Chat chat;
    private DelayInformation delay;

    public MessageData(EntityBareJid entityBareJid, Message message, Chat chat){
        this.entityBareJid = entityBareJid;
        this.message = message;
        this.chat = chat;
    }

    public MessageData(EntityBareJid entityBareJid, Message message, Chat chat, DelayInformation delay){
        this.entityBareJid = entityBareJid;
        this.message = message;
        this.chat = chat;
        this.delay = delay;
    }

    public EntityBareJid getEntityBareJid() {
        return entityBareJid;
    }

    public Message getMessage() {
        return message;
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * Parses the local part of the sender JID, so 42@host gives 42; a non-numeric local part
     * throws NumberFormatException.
     */
    public Integer getFrom() throws IllegalStateException {
        return Integer.parseInt(message.getFrom().asEntityBareJidIfPossible().getLocalpart().toString());
    }

    /**
     * Returns true only when the sender and recipient local parts both parse to integers equal to
     * from and to. Any exception while parsing, such as a non-numeric local part, is logged and
     * gives false.
     */
    public Boolean isValidToReceiver(Integer from, Integer to){
        try{
            Integer msgFromJid = Integer.parseInt(this.message.getFrom().asEntityBareJidIfPossible().getLocalpart().toString());
            Integer msgToJid = Integer.parseInt(this.message.getTo().asEntityBareJidIfPossible().getLocalpart().toString());

            return Objects.equals(msgFromJid, from) && Objects.equals(msgToJid, to);

        }catch (Exception e){
            Log.e(getClass().getName(), "Error while verifying receiver", e);

            return false;
        }
    }

    /**
     * Runs the same check on the recipient alone.
     */
    public Boolean isValidToReceiver(Integer to){
        try{
            Integer msgToJid = Integer.parseInt(this.message.getTo().asEntityBareJidIfPossible().getLocalpart().toString());

            return Objects.equals(msgToJid, to);

        }catch (Exception e){
            Log.e(getClass().getName(), "Error while verifying receiver", e);

            return false;
        }
    }

    /**
     * Without delay information the message counts as just received and gets the current time.
     * Otherwise the delayed stamp is returned, and the DateTime is built only for the debug log.
     */
    public Date getStamp(){
        if (delay == null)
            return new Date();

        DateTime smackDateTime = new DateTime(delay.getStamp());

        Log.d(getClass().getName(), smackDateTime.toString());

        return delay.getStamp();
    }

}
