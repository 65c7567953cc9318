/*
 * Tests the resend queue against test servers that are started once for the class. Each test first
 * deletes the default Realm and writes outgoing messages to it. A receiver is registered to record
 * every stanza id the queue broadcasts for sending, and then the queue is bound and told that the
 * XMPP connection is up. The first test acknowledges one message and waits for the other to time
 * out, counts each message's sends, and then binds the timed-out state into an outgoing bubble.
 * The second test destroys the queue after the first send and checks that no resend follows.
 */
package com.vr.deer.controller.conversation;

import static com.vr.deer.controller.conversation.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.conversation.ChatTestSupport.Account;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.socket.XMPPClient;
import com.vr.deer.utils.MessageQueueService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** The resend queue between the chat screen and the XMPP service, driven by the service's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ResendQueueTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test; each test signs up fresh accounts on these servers.
        ChatTestSupport.startServers();
    }

    /**
     * Writes a message inside a transaction and then returns the managed copy found by its stanza
     * id, so later awaits see its send state change live. The conversation is looked up through
     * the transaction's own realm r so that the link points at an object of that realm. With
     * duplicate stanza ids findFirst would return only the first match, so each test uses distinct
     * ids.
     */
    private static RealmMessage outgoing(Realm realm, Account me, Account partner, Conversation conversation, String body, String xmpp) {
        realm.executeTransaction(r -> {
            RealmMessage message = RealmMessage.create(r, me.uid, body);
            message.setXmpp(xmpp);
            message.setConversation(r.where(Conversation.class).equalTo("id", conversation.getId()).findFirst());
            message.setReceiver(partner.uid);
            r.copyToRealm(message);
        });
        return realm.where(RealmMessage.class).equalTo("xmpp", xmpp).findFirst();
    }

    @Test
    public void unacknowledgedMessageIsSentThreeTimesThenMarkedTimedOut() {
        // Without this, messages from an earlier test would stay in Realm, be queued as well and
        // could change the send counts checked below.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        Account me = ChatTestSupport.signUp("me");
        Account partner = ChatTestSupport.signUp("partner");
        ChatTestSupport.signInApp(me);
        Conversation conversation = ChatTestSupport.startConversation(me, partner, me);
        Realm realm = Realm.getDefaultInstance();
        RealmMessage lost = outgoing(realm, me, partner, conversation, "lost", "stanza-lost");
        RealmMessage acked = outgoing(realm, me, partner, conversation, "acked", "stanza-acked");

        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Registered before the queue is bound so that the first send broadcast cannot be missed.
        List<String> sent = sentStanzas();
        ServiceController<MessageQueueService> queue = bindQueue();
        // Both messages must have gone out once before the ack, so the acked message's expected
        // count of 1 is that first send alone.
        await("first send", () -> sent.contains("stanza-lost") && sent.contains("stanza-acked"));
        // Sends the acknowledgement the queue listens for, keyed by stanza id under "stanza_id".
        broadcasts.sendBroadcast(new Intent(MessageQueueService.RECEIVE_MESSAGE_QUEUE_ACK).putExtra("stanza_id", "stanza-acked"));
        await("acknowledged", () -> acked.getSendMessageState() == RealmMessage.SendMessageState.acknowledged);

        // The lost message is never acknowledged, so the queue keeps resending it until it marks
        // it timed out.
        await("timed out", () -> lost.getSendMessageState() == RealmMessage.SendMessageState.timeout);
        // Each broadcast entry counts as one send: three for the lost message against one for the
        // acknowledged one.
        assertEquals(3, sent.stream().filter("stanza-lost"::equals).count());
        assertEquals(1, sent.stream().filter("stanza-acked"::equals).count());

        // the chat screen's bubble for it shows the notice
        ConversationOutcomingTextMessageViewHolder holder = new ConversationOutcomingTextMessageViewHolder(LayoutInflater.from(app)
                .inflate(R.layout.conversation_outcoming_text_message, new FrameLayout(app), false));
        holder.setContext(app);
        // The view holder binds a ConversationMessage, not the Realm object, so only the lost
        // message's send state is copied across.
        ConversationMessage message = new ConversationMessage("1", new ConversationAuthor("0", "self", false), "lost");
        message.setSendMessageState(lost.getSendMessageState());
        holder.onBind(message);
        // The notice icon is what the bubble shows for the timeout state.
        assertEquals(View.VISIBLE, holder.imgNotice.getVisibility());
        // Destroys the service so that it does not keep running into later tests.
        queue.destroy();
    }

    /** The stanza ids of the messages the queue hands the XMPP service to send. */
    private static List<String> sentStanzas() {
        // CopyOnWriteArrayList lets await's checks and the stream counts read the list while the
        // receiver appends to it.
        List<String> sent = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One broadcast can carry several pending messages, and each one's stanza id is
                // appended, so a message that is resent appears once per send.
                for (Object pending : (List<?>) intent.getSerializableExtra("pending_message_list")) {
                    sent.add(((PendingMessage) pending).getXmpp());
                }
            }
        }, new IntentFilter(MessageQueueService.MESSAGE_QUEUE_SEND_MESSAGE));
        return sent;
    }

    /** Binds the queue; the XMPP service reports the connection, and the queue sends what was never acknowledged. */
    private static ServiceController<MessageQueueService> bindQueue() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), MessageQueueService.class);
        // create() runs only onCreate; onBind is then called directly with the same intent, since
        // no client binds here.
        ServiceController<MessageQueueService> queue = Robolectric.buildService(MessageQueueService.class, bind).create();
        queue.get().onBind(bind);
        // The queue sends nothing until it sees this connected state.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(MessageQueueService.CONNECTION_STATE_CHANGED)
                .putExtra("connection_state", XMPPClient.ConnectionState.connected));
        return queue;
    }

    @Test
    public void destroyedQueueResendsNothing() throws Exception {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        Account me = ChatTestSupport.signUp("me");
        Account partner = ChatTestSupport.signUp("partner");
        ChatTestSupport.signInApp(me);
        outgoing(Realm.getDefaultInstance(), me, partner, ChatTestSupport.startConversation(me, partner, me), "unanswered", "stanza-unanswered");
        List<String> sent = sentStanzas();
        ServiceController<MessageQueueService> queue = bindQueue();
        await("sent", () -> sent.contains("stanza-unanswered"));
        // The queue is destroyed right after the first send, before a resend would be due.
        queue.destroy();
        // a resend would be due 3 s after the first send
        for (int i = 0; i < 90; i++) {
            // Each round drains the main looper and then sleeps 50 ms, so 90 rounds take at least
            // 4.5 s, past the 3 s point.
            TestSupport.idle();
            Thread.sleep(50);
        }
        // Exactly one send means the destroyed queue scheduled nothing more.
        assertEquals(1, sent.stream().filter("stanza-unanswered"::equals).count());
    }
}
