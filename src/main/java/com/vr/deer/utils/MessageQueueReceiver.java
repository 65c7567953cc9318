package com.vr.deer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vr.deer.controller.conversation.PendingMessage;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.socket.XMPPClient;

/**
 * Applies acknowledgement and connection-state broadcasts to the service queue.
 */
class MessageQueueReceiver extends BroadcastReceiver {
    final MessageQueueService service;

    MessageQueueReceiver(MessageQueueService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction() == null) {
                return;
            }
            // Map the broadcast action to a case index
            char c = 65535;
            int hashCode = intent.getAction().hashCode();
            // The hash only narrows the choice; equals confirms the action, and any other action
            // leaves c at 65535, which matches no case.
            if (hashCode != -547988665) {
                if (hashCode == -393658075 && intent.getAction().equals(MessageQueueService.CONNECTION_STATE_CHANGED)) {
                    c = 1;
                }
            } else if (intent.getAction().equals(MessageQueueService.RECEIVE_MESSAGE_QUEUE_ACK)) {
                c = 0;
            }
            switch (c) {
                case 0:
                    final String stanzaId = intent.getStringExtra("stanza_id");
                    if (stanzaId != null) {
                        // Only messages awaiting acknowledgement can match; one put back to
                        // pending for a resend ignores the ack.
                        PendingMessage pendingMessage = com.annimon.stream.Stream.of(service.waitingAcknowledge()).filter(candidate -> stanzaId.equals(candidate.getXmpp())).findFirst().orElse(null);
                        if (pendingMessage != null && service.queue.containsKey(pendingMessage.getId())) {
                            // Removed from the queue first, so a repeated ack for the same stanza
                            // finds nothing.
                            service.queue.remove(pendingMessage.getId());
                            service.mRealm.executeTransaction(realm -> {
                                RealmMessage firstOrNull = service.mRealm.where(RealmMessage.class).equalTo("id", Integer.valueOf(pendingMessage.getId())).findFirst();
                                if (firstOrNull != null) {
                                    firstOrNull.setSendMessageState(RealmMessage.SendMessageState.acknowledged);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                case 1:
                    XMPPClient.ConnectionState connectionState = (XMPPClient.ConnectionState) intent.getSerializableExtra("connection_state");

                    if (connectionState != null) {
                        // Stored for every non-null state before dispatch, since send() checks it
                        // before broadcasting; only connected and disconnected trigger work.
                        service.mConnectionState = connectionState;

                        switch (connectionState) {
                            case connected:
                                service.onConnected();
                                return;
                            case disconnected:
                                service.onDisconnected();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
