/*
 * Feeds hand-built RemoteMessages to CustomFirebaseMessagingService, each with a single data entry
 * keyed "data" or "message". It checks what the service stores in Realm, broadcasts locally and
 * posts as notifications. The first test also registers a new push token with the test server, and
 * the second sends the same chat message twice. The third points the client at a closed port and
 * expects nothing to reach RxJava's error handler when registration fails. Realm's default store
 * is deleted after each test, so rows from one test do not reach the next.
 */
package com.vr.deer.fcm;

import static com.vr.deer.TestSupport.idle;
import static com.vr.deer.TestSupport.newUser;
import static com.vr.deer.TestSupport.signIn;
import static com.vr.deer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.vr.deer.R;
import com.vr.deer.TestSupport;
import com.vr.deer.controller.candidate.Invitation;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.EnrollResult;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push token and each kind of push, delivered as RemoteMessages. */
@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {
    /**
     * The chosen side of every reply push; its uid and quote are read back from the stored
     * conversation.
     */
    private static final String CHOSEN = "{\"id\":2002,\"user\":{\"uid\":302,\"cid\":2002},\"message\":\"their quote\","
            + "\"timestamp\":\"" + fcmDate(0) + "\"}";

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void emptyRealm() {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
    }

    @Test
    public void newTokenIsRegisteredAndInvitationsAndRepliesArrive() {
        EnrollResult me = newUser("push me");
        signIn(me);
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        SharedPreferences sp = service.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        List<Integer> replies = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the conversation id of each local "FCMData" broadcast, with 0 when the
                // extra is missing.
                replies.add(intent.getIntExtra("conversation_id", 0));
            }
        }, new IntentFilter("FCMData"));

        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", sp.getString(service.getString(R.string.FCM_TOKEN), null));
        // Registration with the server is asynchronous, so the test waits for the flag the service
        // sets.
        waitFor(() -> sp.getBoolean(CustomFirebaseMessagingService.IS_DEVICE_TOKEN_REGISTERED, false));

        // An invitation push stamped three seconds ago; it is stored as an Invitation keyed by
        // invitation_id 501, posts one notification and sets "from_notification".
        service.onMessageReceived(push("data", "{\"from\":\"1@ejabberd\",\"message\":{\"type\":\"receive_invite\","
                + "\"cid\":2001,\"invitation_id\":501,\"message\":\"hello there\",\"timestamp\":\"" + fcmDate(3000)
                + "\",\"gender\":\"female\",\"interest\":\"music\",\"location\":\"disabled\"}}"));
        Realm realm = Realm.getDefaultInstance();
        waitFor(() -> realm.where(Invitation.class).equalTo("iid", 501).findFirst() != null);
        assertEquals("hello there", realm.where(Invitation.class).equalTo("iid", 501).findFirst().getMessage());
        assertEquals(1, notifications(service));
        assertTrue(sp.getBoolean("from_notification", false));

        service.onMessageReceived(push("data", reply(77, 1)));
        service.onMessageReceived(push("data", reply(-1, 2)));
        // Both replies, with statuses 1 and 2, are broadcast in order with their conversation ids
        // 77 and -1; only 77 is then read from Realm.
        idle();
        assertEquals(java.util.Arrays.asList(77, -1), replies);
        Conversation chat = realm.where(Conversation.class).equalTo("id", 77).findFirst();
        // The invitor side holds the signed-in user's uid, although the reply push names only the
        // chosen user.
        assertEquals(me.getUid(), chat.getInvitor().getUid());
        assertEquals(Integer.valueOf(302), chat.getChosen().getUid());
        assertEquals("their quote", chat.getChosenMessage());
        assertEquals("me", chat.getInvitorMessage());
        realm.close();
    }

    @Test
    public void chatMessageIsStoredCountedAndShownOnce() {
        signIn(newUser("chat me"));
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        // The reply creates conversation 78 first, so the chat's thread "78" has a conversation on
        // which to count unread messages.
        service.onMessageReceived(push("data", reply(78, 1)));
        String chat = "{\"sender\":302,\"receiver\":1,\"body\":\"hi there\",\"messageId\":\"m-1\",\"thread\":\"78\","
                + "\"timestamp\":\"" + fcmDate(0) + "\",\"xmpp\":\"x-1\"}";

        service.onMessageReceived(push("message", chat));
        // The same message is delivered twice with the same xmpp id, as a duplicate push would.
        service.onMessageReceived(push("message", chat));

        Realm realm = Realm.getDefaultInstance();
        RealmMessage message = realm.where(RealmMessage.class).equalTo("xmpp", "x-1").findFirst();
        assertNotNull(message);
        assertEquals("hi there", message.getBody());
        assertEquals(1, realm.where(RealmMessage.class).equalTo("xmpp", "x-1").count());
        assertEquals(Integer.valueOf(1), realm.where(Conversation.class).equalTo("id", 78).findFirst().getUnread());
        // One row for "x-1", an unread count of 1 and a single notification across all three
        // pushes.
        assertEquals(1, notifications(service));
        realm.close();
    }

    @Test
    public void aTokenThatCannotBeRegisteredDoesNotCrashTheApp() throws Exception {
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        List<Throwable> uncaught = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(uncaught::add);
        // Trampoline runs the registration on the calling thread, so its failure has happened
        // before onNewToken returns and the check below sees anything RxJava was handed.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        String host = Fetch.HOST;
        try {
            // Nothing listens on port 1, so the registration fails with a network error.
            Fetch.HOST = "127.0.0.1:1";
            // The server is started again after each change to HOST, and the finally block
            // restores HOST and the Rx hooks even if onNewToken throws.
            TestSupport.startServer();
            service.onNewToken("fcm-token-2");
        } finally {
            RxJavaPlugins.reset();
            Fetch.HOST = host;
            TestSupport.startServer();
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    private static String reply(int conversationId, int status) {
        // A reply_invite push for the given conversation id and status, with CHOSEN as the
        // receiver.
        return "{\"from\":\"1@ejabberd\",\"message\":{\"type\":\"reply_invite\",\"cid\":" + conversationId
                + ",\"status\":" + status + ",\"receiver\":" + CHOSEN + "}}";
    }

    private static RemoteMessage push(String key, String value) {
        // A message whose data map holds only the given key.
        return new RemoteMessage.Builder("deer").setData(Collections.singletonMap(key, value)).build();
    }

    /** A time msAgo before now, as pushes carry it. */
    private static String fcmDate(long msAgo) {
        // The milliseconds are followed by the literal "000 00:00", giving six fraction digits
        // plus a suffix; the time is formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000 00:00'", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - msAgo));
    }

    private static int notifications(Context context) {
        // Counts every notification posted so far, read through the notification manager's shadow.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }
}
