package com.vr.deer.controller.conversation;

import static com.vr.deer.controller.conversation.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.vr.deer.fetch.models.CloseConversation;

import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.conversation.ChatTestSupport.Account;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.InvitationTarget;
import com.vr.deer.socket.User;
import com.vr.deer.socket.XMPPClient;
import com.vr.deer.socket.XMPPConnectionService;
import com.vr.deer.socket.models.MessageData;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** The chat screen between the signed-in user and a partner on another XMPP connection. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private Account me;
    private Account other;
    private Conversation conversation;
    private XMPPClient partner;
    private Chat partnerChat;
    /**
     * Filled by the partner client's subscription while await polls it, hence a copy-on-write
     * list; it is read by index, so the order of arrival matters.
     */
    private final List<MessageData> partnerReceived = new CopyOnWriteArrayList<>();
    private XMPPConnectionService service;
    /**
     * Kept so a test can tear the screen down through its lifecycle and build a new one.
     */
    private ActivityController<ConversationActivity> controller;
    private ConversationActivity activity;

    @BeforeClass
    public static void servers() throws Exception {
        ChatTestSupport.startServers();
    }

    @Before
    public void openChat() {
        // Empties the default Realm so that stored() and the row counts see only this test's
        // conversation and messages.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        me = ChatTestSupport.signUp("me");
        other = ChatTestSupport.signUp("partner");
        ChatTestSupport.signInApp(me);
        // The signed-in user is also the invitor, and the conversation is fetched with that user's
        // token before it is stored.
        conversation = ChatTestSupport.startConversation(me, other, me);
        partner = ChatTestSupport.partner(other);
        // Subscribed before anything is sent, so the first message the partner gets is at index 0.
        partner.getNewMessages().subscribe(partnerReceived::add);
        // The partner's chat carries the conversation id as its thread, the same value
        // partnerSends puts on each message.
        partnerChat = partner.createChat(me.uid + "@ejabberd", conversation.getId().toString()).getChat2();
        // The receiver is registered before the services are bound, so the connected broadcast
        // sent while binding is not missed.
        List<Object> states = ChatTestSupport.connectionStates();
        // Must precede building the activity: its bindService calls are answered with the binders
        // registered here.
        service = ChatTestSupport.bindServices();
        controller = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                        .putExtra("conversation_id", conversation.getId())).setup();
        activity = controller.get();
        // Waits for the menu as well as the connection, since several tests select items from
        // activity.menu.
        await("connected", () -> states.contains(XMPPClient.ConnectionState.connected) && activity.menu != null);
        TestSupport.idle();
    }

    @After
    public void closeChat() {
        partner.disconnect();
        service.onUnbind(new Intent());
    }

    private void type(String text) {
        activity.messageInput.getInputEditText().setText(text);
    }

    /**
     * Waits until the screen has enabled the send button, so the click happens in the state a user
     * would see after typing.
     */
    private void send(String text) {
        type(text);
        View sendButton = activity.messageInput.findViewById(R.id.messageSendButton);
        await("send enabled", sendButton::isEnabled);
        sendButton.performClick();
    }

    private void partnerSends(String text) throws Exception {
        ChatTestSupport.partnerSends(partnerChat, conversation.getId().toString(), text);
    }

    /**
     * Opens the default Realm and returns the first message with this exact body, or null once
     * none exists; each test uses bodies of its own.
     */
    private RealmMessage stored(String body) {
        return Realm.getDefaultInstance().where(RealmMessage.class).equalTo("body", body).findFirst();
    }

    @Test
    public void messagesGoBothWaysAndSentOnesGetTheirReceipt() throws Exception {
        assertEquals(other.quote, activity.mOpponentTitle.getText().toString());

        send("hello partner");
        await("partner got it", () -> partnerReceived.stream().anyMatch(d -> "hello partner".equals(d.getMessage().getBody())));
        // Index 0 is the sent message, because the partner received nothing earlier in the test.
        MessageData got = partnerReceived.get(0);
        assertEquals(conversation.getId().toString(), got.getMessage().getThread());
        assertEquals(Integer.valueOf(me.uid), got.getFrom());
        // the partner's client answers with a receipt; the screen marks the message sent
        await("receipt", () -> stored("hello partner").getReceived());
        // The stored XMPP id must equal the stanza id the partner saw, which ties the receipt to
        // this row.
        assertEquals(got.getMessage().getStanzaId(), stored("hello partner").getXmpp());

        partnerSends("hello you");
        await("message stored", () -> stored("hello you") != null);
        assertFalse(stored("hello you").isSender());
        assertEquals(conversation.getId(), stored("hello you").getConversation().getId());
        assertEquals(4 + 1, activity.messagesList.getAdapter().getItemCount()); // 2 notices, date header, 2 messages
    }

    @Test
    public void typingShowsOnBothSides() throws Exception {
        // Collects the chat states that arrive at the partner's client, to check what the app
        // emits while typing.
        List<ChatState> partnerSaw = new CopyOnWriteArrayList<>();
        partner.getChatState().subscribe(state -> partnerSaw.add(state.getChatState()));
        assertEquals(View.GONE, activity.isTyping.getVisibility());

        // Composing must show the indicator, and the following active state must hide it again.
        partner.sendState(ChatState.composing, partnerChat, conversation.getId().toString());
        await("typing shown", () -> activity.isTyping.getVisibility() == View.VISIBLE);
        partner.sendState(ChatState.active, partnerChat, conversation.getId().toString());
        await("typing hidden", () -> activity.isTyping.getVisibility() == View.GONE);

        // A single typed character is enough for the app to send composing to the partner.
        type("h");
        await("partner sees composing", () -> partnerSaw.contains(ChatState.composing));
    }
    @Test
    public void historyComesBackFromTheArchiveAfterARestart() throws Exception {
        partnerSends("kept by the server");
        await("message stored", () -> stored("kept by the server") != null);
        send("answered by a receipt");
        await("receipt", () -> stored("answered by a receipt").getReceived());
        // Runs the activity's full lifecycle to destruction, so the restart below builds a new
        // screen.
        controller.pause().stop().destroy();
        // Drops the old service binding before new services are bound for the restarted screen.
        service.onUnbind(new Intent());
        Realm realm = Realm.getDefaultInstance();
        // Only messages are deleted and the conversation row stays, so the new screen can open it
        // and fill it from the server's archive.
        realm.executeTransaction(r -> r.where(RealmMessage.class).findAll().deleteAllFromRealm());
        assertEquals(null, stored("kept by the server"));

        service = ChatTestSupport.bindServices();
        controller = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                        .putExtra("conversation_id", conversation.getId())).setup();
        activity = controller.get();
        // The message must come back from the server and be linked to the same conversation.
        await("message from the archive", () -> stored("kept by the server") != null);
        assertEquals(conversation.getId(), stored("kept by the server").getConversation().getId());
        // the partner's receipt is no message: no empty row
        assertEquals(1, realm.where(RealmMessage.class).count());
    }

    @Test
    public void messageWithoutServerAckIsResentAfterReconnectAndAcknowledged() {
        // The message must reach the partner once and get an XMPP id, while its stored state stays
        // unacknowledge.
        send("resend me");
        await("sent once", () -> stored("resend me").getXmpp() != null && partnerReceived.size() == 1);
        assertEquals(RealmMessage.SendMessageState.unacknowledge, stored("resend me").getSendMessageState());

        // Rebinding makes the service reconnect; the pending message is then sent again and
        // acknowledged.
        service.onRebind(new Intent());
        await("acknowledged", () -> stored("resend me").getSendMessageState() == RealmMessage.SendMessageState.acknowledged);
        // The last stanza the partner received carries the same id as the stored message, so the
        // resend keeps the id.
        assertEquals(stored("resend me").getXmpp(), partnerReceived.get(partnerReceived.size() - 1).getMessage().getStanzaId());
    }

    @Test
    public void headlineComesOnceAfterAReconnect() throws Exception {
        // A second connect on the same client, as the service does on a rebind.
        partner.connect(); // as the service reconnects its client on a rebind
        List<MessageData> headlines = new CopyOnWriteArrayList<>();
        // Keeps only messages whose sender localpart is 1; the third user's invitation must yield
        // exactly one of them despite the two connects.
        partner.getNewMessages().filter(d -> d.getEntityBareJid().getLocalpart().toString().equals("1")).subscribe(headlines::add);
        TestSupport.idle();
        Account third = ChatTestSupport.signUp("third");
        ChatTestSupport.api(third.token).invite(new InvitationTarget(other.cid)).blockingFirst();
        await("invitation", () -> headlines.size() > 0);
        // Gives a duplicate time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, headlines.size());
    }

    @Test
    public void sendingWhileDisconnectedFails() {
        // After a disconnect the Rx send path must emit NotConnectedException, and the direct
        // stanza send must throw it.
        partner.disconnect();
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody("not sent");
        partner.sendMessage(partnerChat, message).test().assertError(SmackException.NotConnectedException.class);
        assertThrows(SmackException.NotConnectedException.class, () -> partner.sendChatMessageStanza(message));
    }

    @Test
    public void wrongPasswordIsReportedAsDisconnected() {
        // A wrong token is expected to leave the client in the disconnected state, not to throw
        // from connect.
        XMPPClient client = new XMPPClient(new User(other.uid, other.cid), "wrong");
        client.connect();
        assertEquals(XMPPClient.ConnectionState.disconnected, client.getConnectionState());
    }

    @Test
    public void archiveRequestedBeforeTheClientConnectsIsNoCrash() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMPPConnectionService.class);
        // A created service whose client never connected, which gets an archive request through
        // its messenger; the test passes if idling raises nothing.
        ServiceController<XMPPConnectionService> fresh = Robolectric.buildService(XMPPConnectionService.class, intent).create();
        try {
            new Messenger(fresh.get().onBind(intent)).send(android.os.Message.obtain(null,
                    XMPPConnectionService.MessageType.get_archive.getValue(), new ArchiveBundle(new Date(), "" + other.uid)));
            TestSupport.idle();
        } finally {
            // Unbound and destroyed in finally, so a failure does not leave this service behind.
            fresh.unbind().destroy();
        }
    }

    /** Binds the row at position into a fresh holder, as the list does, and returns its view. */
    private View row(int position) {
        // Builds a holder outside the list, so rows that are not laid out can be read too.
        ConversationAdapter<ConversationMessage> adapter = (ConversationAdapter<ConversationMessage>) activity.messagesList.getAdapter();
        com.stfalcon.chatkit.commons.ViewHolder holder = adapter.onCreateViewHolder(activity.messagesList, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Binds every position in turn and returns the first row whose messageText equals the text, or
     * -1. Rows without a message text, such as notices and the date header, are skipped.
     */
    private int positionOf(String text) {
        for (int i = 0; i < activity.messagesList.getAdapter().getItemCount(); i++) {
            TextView body = row(i).findViewById(R.id.messageText);
            if (body != null && body.getText().toString().equals(text)) return i;
        }
        return -1;
    }

    @Test
    public void selectedMessagesAreCopiedAndDeleted() throws Exception {
        partnerSends("first");
        partnerSends("second");
        await("messages shown", () -> positionOf("first") >= 0 && positionOf("second") >= 0);
        // Row count taken before deleting, so exactly one row must go.
        int rows = activity.messagesList.getAdapter().getItemCount();

        // A long click selects the message. The menu then shows copy and hides leave, and copying
        // clears the selection, so copy is hidden again.
        assertTrue(row(positionOf("second")).performLongClick());
        assertTrue(activity.menu.findItem(R.id.action_copy).isVisible());
        assertFalse(activity.menu.findItem(R.id.action_leave).isVisible());
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(activity.menu.findItem(R.id.action_copy).isVisible());

        row(positionOf("first")).performLongClick();
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_delete));
        // The message must be gone from both Realm and the list.
        await("deleted", () -> stored("first") == null && positionOf("first") < 0);
        assertEquals(rows - 1, activity.messagesList.getAdapter().getItemCount());
        assertTrue(positionOf("second") >= 0);
    }

    @Test
    public void longBubblesFitTheScreenAndARecycledBubbleShrinksBack() throws Exception {
        // 200 copies of "word" joined by spaces make 999 characters, far wider than one screen
        // line.
        String longText = String.join(" ", java.util.Collections.nCopies(200, "word"));
        partnerSends("in " + longText);
        send("out " + longText);
        send("short");
        await("messages shown", () -> positionOf("in " + longText) >= 0 && positionOf("short") >= 0);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        View in = row(positionOf("in " + longText));
        int width = in.findViewById(R.id.bubble).getLayoutParams().width;
        // The incoming bubble gets an explicit positive width, and that width plus the time label
        // must fit within the screen width.
        assertTrue(width > 0 && width + in.findViewById(R.id.messageTime).getMeasuredWidth() <= screen);

        // one holder shows the long outgoing message, then the short one
        ConversationAdapter<ConversationMessage> adapter = (ConversationAdapter<ConversationMessage>) activity.messagesList.getAdapter();
        int out = positionOf("out " + longText);
        com.stfalcon.chatkit.commons.ViewHolder holder = adapter.onCreateViewHolder(activity.messagesList, adapter.getItemViewType(out));
        adapter.onBindViewHolder(holder, out);
        assertTrue(holder.itemView.findViewById(R.id.bubble).getLayoutParams().width > 0);
        // Rebinding the same holder to the short message must reset the bubble to WRAP_CONTENT.
        // Without this, a recycled holder would keep the long message's fixed width.
        adapter.onBindViewHolder(holder, positionOf("short"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.itemView.findViewById(R.id.bubble).getLayoutParams().width);
    }

    @Test
    public void leavingClosesTheChatForBothAndDeletesIt() throws Exception {
        send("bye");
        await("sent", () -> stored("bye").getXmpp() != null && partnerReceived.size() == 1);
        // Leave opens a confirmation dialog; its positive button starts the leave.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_leave));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();

        await("left", () -> activity.isFinishing());
        // Both the conversation and its messages must be removed from Realm.
        assertEquals(null, Realm.getDefaultInstance().where(Conversation.class).equalTo("id", conversation.getId()).findFirst());
        assertEquals(null, stored("bye"));
        // The partner must receive the closing notice, a fixed prefix followed by the conversation
        // id.
        await("partner told", () -> partnerReceived.stream().anyMatch(d ->
                ("heymandi26072017_conversation_closed_alert:" + conversation.getId()).equals(d.getMessage().getBody())));
        // The partner's state check for the conversation must also answer true from the server.
        assertTrue(ChatTestSupport.api(other.token).checkConversationState(conversation.getId()).blockingFirst().body());
    }

    @Test
    public void partnerIsIgnoredAndReported() throws Exception {
        // ignore: the partner is left out of the candidates once the chat is over
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_flag));
        // The first item of the flag choice is ignore, confirmed with the positive button. Closing
        // the conversation through the API then ends the chat, after which the partner's random
        // candidates must leave out this user's cid.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        ChatTestSupport.api(me.token).closeConversation(new CloseConversation(conversation.getId())).blockingFirst();
        await("ignored", () -> ChatTestSupport.api(other.token).random(new ArrayList<>()).blockingFirst().body()
                .stream().noneMatch(c -> c.getId() == me.cid));

        // report: category, then remarks
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_flag));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = categories.findViewById(R.id.flag_radio_group);
        // The four categories are filled in later, so the test waits for them before confirming.
        await("categories", () -> group.getChildCount() == 4);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Identity comparison detects that the remarks dialog has replaced the categories dialog.
        await("remarks", () -> ShadowDialog.getLatestDialog() != categories);
        AlertDialog remarks = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = find(remarks.getWindow().getDecorView(), EditText.class);
        text.setText("rude words");
        remarks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report counts once the partner's footprint shows a user flag of 1.
        await("reported", () -> ChatTestSupport.api(other.token).getFootprint().blockingFirst().body().getUserFlag() == 1);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
