package com.vr.deer.controller.conversation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vr.deer.TestSupport;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.InvitationReply;
import com.vr.deer.fetch.models.InvitationTarget;
import com.vr.deer.socket.User;
import com.vr.deer.socket.XMPPClient;
import com.vr.deer.socket.XMPPConnectionService;
import com.vr.deer.utils.MessageQueueService;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/**
 * Users signed up on the REST stand-in (their XMPP accounts on prosody), the app signed in as one
 * of them, and the chat services bound the way Android binds them.
 */
public final class ChatTestSupport {
    public static final class Account {
        public int uid, cid;
        public String token, quote, latestTransaction;
    }

    /** Starts prosody (if it is not running) and the REST stand-in; points the app at both. */
    public static void startServers() throws Exception {
        Process prosody = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
        assertTrue("prosody started", prosody.waitFor() == 0);
        TestSupport.startServer();
    }

    /** The signed-in user's token, which the app's own requests keep using. */
    private static String appToken;

    /** The API as the given user, leaving the app's requests with the signed-in user's token. */
    public static FetchAPI api(String token) {
        FetchAPI api = TestSupport.api(token);
        new Fetch().refreshAuthenticationToken(appToken);
        return api;
    }

    /** A user signed up by SMS code and enrolled with the given quote. */
    public static Account signUp(String quote) {
        EnrollResult enrolled = TestSupport.newUser(quote);
        Account account = new Account();
        account.uid = enrolled.getUid();
        account.cid = enrolled.getCid();
        account.token = enrolled.getTOKEN();
        account.quote = quote;
        account.latestTransaction = String.valueOf(enrolled.getLatestTransaction());
        return account;
    }

    /** Stores the session the sign-in stores and gives Fetch its token. */
    public static void signInApp(Account account) {
        RuntimeEnvironment.getApplication().getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit()
                .putInt("uid", account.uid).putInt("cid", account.cid).putString("TOKEN", account.token)
                .putString("latestTransaction", account.latestTransaction).commit();
        appToken = account.token;
        new Fetch().refreshAuthenticationToken(appToken);
    }

    /** invitor invites chosen and chosen accepts, on the server; returns the conversation id. */
    public static int invite(Account invitor, Account chosen) {
        Integer invitationId = api(invitor.token).invite(new InvitationTarget(chosen.cid)).blockingFirst().body();
        return api(chosen.token).reply(new InvitationReply(invitationId, InvitationReply.State.accept)).blockingFirst()
                .body().getId();
    }

    /** A new conversation, kept by the app as it keeps an accepted one (user ids n and n+1). */
    public static Conversation startConversation(Account invitor, Account chosen, Account app) {
        int id = invite(invitor, chosen);
        List<Conversation> list = api(app.token).getConversationList(0).blockingFirst().body();
        Conversation conversation = list.stream().filter(c -> c.getId() == id).findFirst().get();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            long userId = ConversationUser.newConversationUserId(r);
            conversation.getInvitor().setId(userId);
            conversation.getChosen().setId(userId + 1);
            r.copyToRealm(conversation);
        });
        realm.close();
        return conversation;
    }

    /** The partner's side of the chat: the app's own XMPP client, logged in as that user. */
    public static XMPPClient partner(Account account) {
        XMPPClient client = new XMPPClient(new User(account.uid, account.cid), account.token);
        client.connect();
        return client;
    }

    /** The partner sends a chat message in the conversation, as the app sends one. */
    public static void partnerSends(Chat chat, String conversationId, String text) throws Exception {
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(text);
        message.setThread(conversationId);
        chat.send(message);
    }

    /** The connection states that the XMPP service broadcasts from now on. */
    public static List<Object> connectionStates() {
        List<Object> states = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getSerializableExtra("connection_state"));
            }
        }, new IntentFilter("CONNECTION_STATE_CHANGED"));
        return states;
    }

    /** Makes bindService deliver the real services' binders, as Android would. */
    public static XMPPConnectionService bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent xmppIntent = new Intent(app, XMPPConnectionService.class);
        XMPPConnectionService xmpp = Robolectric.buildService(XMPPConnectionService.class, xmppIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(xmppIntent,
                new ComponentName(app, XMPPConnectionService.class), xmpp.onBind(xmppIntent));
        Intent queueIntent = new Intent(app, MessageQueueService.class);
        MessageQueueService queue = Robolectric.buildService(MessageQueueService.class, queueIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(queueIntent,
                new ComponentName(app, MessageQueueService.class), queue.onBind(queueIntent));
        return xmpp;
    }

    /** Runs the main looper until the condition holds (at most about 20 s). */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private ChatTestSupport() {
    }
}
