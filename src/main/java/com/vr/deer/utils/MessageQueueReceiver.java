/*
 * Listens on the local broadcast bus for the service that created it and applies two kinds of
 * event to that service's state. An acknowledgement carrying a stanza id removes the matching
 * in-flight message from the service queue and marks its stored Realm record acknowledged. A
 * connection-state event stores the new state on the service and then starts or stops its delivery
 * work. It reads and writes the service's package-private fields directly instead of going through
 * the service's Messenger.
 */
package com.vr.deer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vr.deer.controller.conversation.PendingMessage;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.socket.XMPPClient;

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
            switch (intent.getAction()) {
                case MessageQueueService.RECEIVE_MESSAGE_QUEUE_ACK:
                    final String stanzaId = intent.getStringExtra("stanza_id");
                    if (stanzaId != null) {
                        // Only messages that were sent and now await acknowledgement are searched,
                        // and the first one whose xmpp id equals the stanza id wins. An unknown or
                        // repeated stanza id finds nothing, and the event is ignored.
                        PendingMessage pendingMessage = com.annimon.stream.Stream.of(service.waitingAcknowledge()).filter(candidate -> stanzaId.equals(candidate.getXmpp())).findFirst().orElse(null);
                        if (pendingMessage != null && service.queue.containsKey(pendingMessage.getId())) {
                            service.queue.remove(pendingMessage.getId());
                            service.mRealm.executeTransaction(realm -> {
                                // The queue key is the decimal text of the stored message id, so
                                // Integer.valueOf turns it back into the Realm primary key. A key
                                // that is not a number throws here.
                                RealmMessage realmMessage = service.mRealm.where(RealmMessage.class).equalTo("id", Integer.valueOf(pendingMessage.getId())).findFirst();
                                if (realmMessage != null) {
                                    realmMessage.setSendMessageState(RealmMessage.SendMessageState.acknowledged);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                case MessageQueueService.CONNECTION_STATE_CHANGED:
                    XMPPClient.ConnectionState connectionState = (XMPPClient.ConnectionState) intent.getSerializableExtra("connection_state");

                    if (connectionState != null) {
                        // The state is stored before dispatch, so the send() reached through
                        // onConnected sees connected and broadcasts. States other than connected
                        // and disconnected are only stored.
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
