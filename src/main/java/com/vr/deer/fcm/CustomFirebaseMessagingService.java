/*
 * Receives Firebase Cloud Messaging pushes and turns them into local state and notifications. A
 * new token is saved to shared preferences and, unless notifications are switched off there,
 * registered with the server. Each data message is reduced to a JSON string, which processMessage
 * tries first as a server headline (a received invitation or a reply to one) and otherwise as a
 * chat message. Invitations and chat messages are written to Realm and notified, while invitation
 * replies are broadcast locally. The unread count and sender list are static, so on pre-N devices
 * grouped chat notifications build up across service instances until resetUnreadNotificationCount
 * clears them.
 */
package com.vr.deer.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.vr.deer.MainActivity;
import com.vr.deer.R;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;
import com.vr.deer.fetch.models.RegisterDeviceToken;
import com.vr.deer.socket.XMPPConnectionService;
import com.vr.deer.socket.models.HeadlineMessage;
import com.vr.deer.socket.models.HeadlineReceiveInvite;
import com.vr.deer.socket.models.HeadlineReplyInvite;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.utils.DateUtils;
import com.vr.deer.utils.RealmUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Key of the boolean recording whether the server answered 200 to the last token registration.
     */
    public final static String IS_DEVICE_TOKEN_REGISTERED = "IS_DEVICE_TOKEN_REGISTERED ";
    /**
     * Also used as the action of the local broadcast sent when an invitation reply arrives, with
     * the conversation id as an extra.
     */
    public final static String FCM_DATA_INTENT_KEY = "FCMData";
    public final static String NOTIFICATION_TAG_INTENT_KEY = "NotificationTag";

    private static final String TAG = "FirebaseMessageService";

    /**
     * Static so the grouped count survives between messages and service instances; only the pre-N
     * branch of notifyUser updates it.
     */
    private static Integer mUnreadNotificationCount = 0;
    private static ArrayList<String> mUnreadNotificationSender = new ArrayList<>();

    /**
     * Subscribers are added and removed through MessengerHandler; sendMessageToHandler fans
     * messages out to them by type.
     */
    private ArrayList<XMPPConnectionService.Subscription> mClientHandlers = new ArrayList<>();
    /**
     * Fixed id of the single grouped chat notification on pre-N devices; reusing it replaces the
     * previous one.
     */
    private static final Integer mNotificationID = 256;
    /**
     * Registers the DateUtils handler for Date fields and ServerMessage's own adapter. Lenient
     * mode accepts JSON that strict Gson parsing would reject.
     */
    private Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateUtils.ServerDateFCMGsonHandler())
            .registerTypeAdapter(ServerMessage.class, ServerMessage.getGsonAdapter())
            .setLenient()
            .create();

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Clears both static values together, so the next grouped notification starts again from one
     * message.
     */
    public static void resetUnreadNotificationCount() {
        mUnreadNotificationCount = 0;
        mUnreadNotificationSender.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        FetchAPI fetchAPI = new Fetch().getRetrofit().create(FetchAPI.class);
        SharedPreferences prefs = getSharedPreferences("heymandi",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The token is saved first, so getFCMToken returns it even when registration is skipped or
        // fails.
        editor.putString(getApplicationContext().getString(R.string.FCM_TOKEN),token).apply();
        // The notification preference defaults to true, so a missing value lets registration go
        // ahead.
        if(!prefs.getBoolean(
                getApplicationContext().getString(R.string.pref_notification_id),true))
        {
            return;
        }
        // Subscribes and observes on the io scheduler, since the callback only writes preferences.
        // The registered flag records whether the reply was 200. The notification preference is
        // set to true, which it already was or defaulted to for this line to run. Network errors
        // are only printed and leave both values unchanged.
        fetchAPI.registerDeviceToken(new RegisterDeviceToken(token))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> {
                    editor.putBoolean(IS_DEVICE_TOKEN_REGISTERED, response.code() == 200);
                    editor.putBoolean(
                        getApplicationContext().getString(R.string.pref_notification_id),true);
                    editor.apply();
            }, Throwable::printStackTrace);
    }

    /**
     * Returns the last token saved by onNewToken, or null if none has been saved yet.
     */
    public static String getFCMToken(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                "heymandi",
                MODE_PRIVATE
        );
        return prefs.getString(context.getString(R.string.FCM_TOKEN),null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; a push with an empty data map is ignored.
        Map<String,String> messageData = remoteMessage.getData();
        Log.d("FCM", messageData.toString());
        if (messageData.size() > 0) {
            final Gson gson = new Gson();
            // Gson returns null for a null string, so when there is no "data" entry the raw
            // "message" entry is used instead. Otherwise the parsed object is written back out as
            // a compact JSON string.
            JsonObject body = gson.fromJson(messageData.get("data"), JsonObject.class);
            String data;
            if (body != null) {
                data = body.toString();
            } else {
                data = messageData.get("message");
            }
            // A NullPointerException escaping processMessage is printed here, so it does not
            // propagate out of the callback.
            try {
                Log.d(TAG, data);
                processMessage(data);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the message kind by whether the data parses as a ServerMessage. A parse failure is
     * printed and leaves serverMessage null, which sends the data down the chat-message path.
     */
    private void processMessage(String data) {
        String thread = null;
        ServerMessage serverMessage = null;
        ConversationUser conversationUser;
        int threadID = 0;
        try {
            serverMessage = mGson.fromJson(data, ServerMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serverMessage != null) {
            HeadlineMessage headlineMessage = serverMessage.getMessage();
            // A headline without a type cannot be dispatched, so it is logged together with its
            // raw data.
            if (headlineMessage.getType() == null) {
                Log.e(TAG,"Error while processing headline message. Data: " + data);
                return;
            }
            switch (headlineMessage.getType()) {
                case receive_invite:
                    // The invitation is stored before the notification is posted. The notification
                    // uses the invitation id as its id, so each invitation gets its own entry.
                    RealmUtils.createInvitationToRealm(serverMessage);
                    HeadlineReceiveInvite message =
                            (HeadlineReceiveInvite) serverMessage.getMessage();
                    notifyUserNewInvitation(message.getMessage(), message.getInvitation_id());
                    break;
                case reply_invite:
                    Intent intent;
                    HeadlineReplyInvite headline =
                            (HeadlineReplyInvite) serverMessage.getMessage();
                    // Status 1 means accepted and 2 means denied; any other status does nothing.
                    switch (headline.getStatus()) {
                        case 1: // Accepted.
                            Conversation c = new Conversation();
                            c.load(headline);
                            // The local user becomes the invitor, built from preferences; missing
                            // values fall back to -1 for both ids and an empty name.
                            SharedPreferences prefs = getApplicationContext()
                                    .getSharedPreferences("heymandi", MODE_PRIVATE);
                            Integer uid = prefs.getInt("uid", -1);
                            Integer cid = prefs.getInt("cid", -1);
                            String username = prefs.getString("username", "");
                            c.setInvitor(new ConversationUser(
                                    uid,
                                    cid,
                                    username,
                                    new Date()));
                            c.setInvitorMessage(c.getInvitor().getMessage());
                            c.setChosenMessage(c.getChosen().getMessage());

                            Realm realm = Realm.getDefaultInstance();
                            // Both participants get ids from one base: if newConversationUserId
                            // gives 41, the invitor gets 41 and the chosen user 42.
                            long NUID = ConversationUser.newConversationUserId(realm);
                            c.getInvitor().setId(NUID);
                            c.getChosen().setId(NUID + 1);
                            Log.d("#body", c.toString());
                            // The id is read before the transaction, and the realm is closed in
                            // finally, so the broadcast below needs no open realm.
                            final Integer CID = c.getId();
                            try {
                                // copyToRealmOrUpdate overwrites a stored conversation with the
                                // same primary key instead of failing.
                                realm.executeTransaction((transactionRealm) -> transactionRealm.copyToRealmOrUpdate(c));
                            } finally {
                                realm.close();
                            }
                            // Listeners receive the stored conversation id; a denial below sends
                            // -1 on the same action.
                            intent = new Intent(FCM_DATA_INTENT_KEY);
                            intent.putExtra("conversation_id",CID);
                            mLocalBroadcastManager.sendBroadcast(intent);
                            break;
                        case 2:
                            /* Invitation has been denied by the user. */
                            intent = new Intent(FCM_DATA_INTENT_KEY);
                            intent.putExtra("conversation_id",-1);
                            mLocalBroadcastManager.sendBroadcast(intent);
                            break;
                    }
            }
        } else {
            try {
                FCMChatMessage fcmChatMessage = mGson.fromJson(data, FCMChatMessage.class);
                Realm realm = Realm.getDefaultInstance();
                RealmMessage rm = new RealmMessage();
                rm.load(realm, fcmChatMessage);
                thread = fcmChatMessage.getThread();
                final Conversation CONVERSATION;
                try {
                    // Integer.parseInt also throws NumberFormatException for a null thread, so a
                    // missing or non-numeric thread ends up null and the message is matched by
                    // sender.
                    threadID = Integer.parseInt(thread);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    thread = null;
                }
                // With no usable thread, or thread "0", the first conversation in which the sender
                // is either participant is taken. Otherwise the thread is the conversation id, so
                // "17" looks up id 17.
                if (thread == null || thread.equals("0")) {
                    CONVERSATION = realm.where(Conversation.class)
                            .equalTo("invitor.uid", fcmChatMessage.getFrom())
                            .or()
                            .equalTo("chosen.uid", fcmChatMessage.getFrom())
                            .findFirst();
                } else {
                    CONVERSATION = realm.where(Conversation.class)
                            .equalTo("id", threadID)
                            .findFirst();
                }
                /* The thread is invalid.
                 * Invitation does not exist or has been revoked.
                 */
                if (CONVERSATION == null) {
                    // The realm is closed before throwing. The NullPointerException is then caught
                    // below and logged as an unknown sender.
                    realm.close();
                    throw new NullPointerException(
                            "Cannot find valid invitation of sender id: " + fcmChatMessage.getFrom());
                }
                rm.setConversation(CONVERSATION);
                // The sender is the chosen user when their uid matches, otherwise the invitor;
                // that user's message becomes the notification title.
                conversationUser = CONVERSATION.getChosen().getUid().equals(rm.getFrom()) ?
                        CONVERSATION.getChosen() : CONVERSATION.getInvitor();

                final String TITLE = conversationUser.getMessage();
                final String BODY = rm.getBody();
                // Deduplicates by the xmpp field: unread is raised, the message inserted and the
                // notification shown only if no stored message has the same xmpp value. The
                // message id doubles as the notification id.
                realm.executeTransaction((transactionRealm) -> {
                    if (transactionRealm.where(RealmMessage.class)
                            .equalTo("xmpp", rm.getXmpp())
                            .count() < 1) {
                        CONVERSATION.setUnread(CONVERSATION.getUnread() + 1);
                        transactionRealm.insert(rm);
                        notifyUser(TITLE, BODY, rm.getId());
                    }
                });
                realm.close();
            } catch (IllegalStateException | NullPointerException e) {
                Log.e(TAG, "invalidate sender id", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tapping opens MainActivity with its parent stack built by TaskStackBuilder. Request code 0
     * with FLAG_UPDATE_CURRENT means each new invitation updates one shared pending intent rather
     * than adding another.
     */
    private void notifyUserNewInvitation(String message, int invitationID) {
        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences pref = getSharedPreferences("heymandi", MODE_PRIVATE);
        // Records that the app is being reached through a notification; the flag is written before
        // the notification is posted.
        pref.edit().putBoolean("from_notification", true).apply();

        try {
            // From API 26 a channel must exist before notifying, so it is created on every call.
            // Below that, the channel id passed to the builder is ignored, and DEFAULT_ALL
            // supplies sound, vibration and lights.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                /* For Android 8 above. */
                NotificationManager nm =
                        (NotificationManager) getApplicationContext().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                String CHANNEL_ID =
                        getString(R.string.default_notification_channel_id);
                String CHANNEL_NAME = getString(R.string.invitation_channel_name);
                String CHANNEL_DESCRIPTION =
                        getString(R.string.invitation_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel =
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                nm.createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(
                        getApplicationContext(),
                        CHANNEL_ID)
                        .setAutoCancel(true)
                        .setCategory("msg")
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setTicker(getString(R.string.snackbar_new_invitation))
                        .setContentTitle(getString(R.string.snackbar_new_invitation))
                        .setContentText("「" + message + "」")
                        .setContentIntent(pendingIntent)
                        .build();
                // Posting under the invitation id replaces an earlier notification for the same
                // invitation.
                nm.notify(invitationID, notification);
            } else {
                /* Below Android 8. */
                NotificationCompat.Builder noti = new NotificationCompat.Builder(
                        getApplicationContext(),
                        getString(R.string.default_notification_channel_id));
                NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                noti.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setTicker(getString(R.string.snackbar_new_invitation))
                        .setContentTitle(getString(R.string.snackbar_new_invitation))
                        .setContentText("「" + message + "」")
                        .setContentIntent(pendingIntent);
                nm.notify(invitationID, noti.build());
            }
        } catch (NullPointerException e) {
            // A null notification manager ends here, and no notification is shown.
            Log.e(TAG, "Invalid notification manager", e);
        }
    }

    /**
     * Shows one chat notification. NOTIFICATION_ID gives each message its own entry, except on
     * pre-N devices, where every message uses mNotificationID.
     */
    private void notifyUser(String TITLE, String BODY, int NOTIFICATION_ID) {
        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        // The pending intent opens MainActivity directly. Request code 0 with FLAG_UPDATE_CURRENT
        // makes all chat notifications share and update one pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences pref = getSharedPreferences("heymandi", MODE_PRIVATE);
        pref.edit().putBoolean("from_notification", true).apply();

        try {
            NotificationManager nm =
                    (NotificationManager) getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                /* For Android 8 above. */
                String CHANNEL_ID = getString(R.string.default_notification_channel_id);
                String CHANNEL_NAME = getString(R.string.chat_channel_name);
                String CHANNEL_DESCRIPTION =
                        getString(R.string.chat_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel =
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                nm.createNotificationChannel(notificationChannel);
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext()
                                , CHANNEL_ID)
                                .setAutoCancel(true)
                                .setCategory("msg")
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setTicker(getString(R.string.snackbar_new_message))
                                .setContentTitle(TITLE)
                                .setContentText(BODY)
                                .setContentIntent(pendingIntent)
                                .build();
                nm.notify(NOTIFICATION_ID, notification);

            /* Below Android 8. */
            } else {
                NotificationCompat.Builder noti =
                        new NotificationCompat.Builder(getApplicationContext()
                                , getString(R.string.default_notification_channel_id));
                noti
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setTicker(getString(R.string.snackbar_new_message))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                // From API 24 each message gets its own notification, so no counting is done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    noti.setContentTitle(TITLE)
                            .setContentText(BODY)
                            .setContentIntent(pendingIntent);
                    nm.notify(NOTIFICATION_ID, noti.build());
                } else {
                    /* Older versions group all unread messages into one notification. */
                    mUnreadNotificationCount++;
                    if (!mUnreadNotificationSender.contains(TITLE)) {
                        mUnreadNotificationSender.add(TITLE);
                    }
                    // From the second unread message on, the text becomes a summary. Three
                    // messages under two titles format the string with 3 and 2, and the count is
                    // also shown as content info.
                    if (mUnreadNotificationCount > 1) {
                        noti.setContentTitle(getString(R.string.app_name))
                                .setContentText(String.format(
                                        getString(R.string.snackbar_number_of_new_messages),
                                        mUnreadNotificationCount,
                                        mUnreadNotificationSender.size()))
                                .setContentIntent(pendingIntent)
                                .setContentInfo("" + mUnreadNotificationCount);
                    } else {
                        noti
                                .setContentTitle(TITLE)
                                .setContentText(BODY)
                                .setContentIntent(pendingIntent);
                    }
                    // The fixed id makes each new message replace the previous grouped
                    // notification.
                    nm.notify(mNotificationID, noti.build());
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Invalid notification manager", e);
        }
    }

    /**
     * Builds one Message whose what is the type's value and sends it to every subscriber listening
     * for that type. A RemoteException for one subscriber is logged, and the remaining subscribers
     * still receive the message.
     */
    private void sendMessageToHandler(final XMPPConnectionService.MessageType type, Object object) {
        Message message = Message.obtain(null, type.getValue(), object);
        Stream.of(mClientHandlers)
                .filter(subscription -> subscription.getTypes().contains(type))
                .forEach(subscription -> {
                    try {
                        subscription.getMessenger().send(message);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Unable to send message to client", e);
                    }
                });
    }

    private class MessengerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Maps msg.what back to the MessageType with the same value; single expects exactly
            // one match.
            XMPPConnectionService.MessageType type = Stream.of(XMPPConnectionService.MessageType.values())
                    .filter(eventType -> eventType.getValue() == msg.what)
                    .single();
            switch (type) {
                case subscribe:
                    try {
                        // msg.obj must be a Subscription; anything else is logged and ignored.
                        mClientHandlers.add((XMPPConnectionService.Subscription) msg.obj);
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Unable to cast to Class<?>", e);
                    }
                    break;
                case unsubscribe:
                    try {
                        // Finds the subscription whose class type is the same object as msg.obj,
                        // compared by reference, and removes it.
                        XMPPConnectionService.Subscription subscription = Stream.of(mClientHandlers)
                                .filter(subs -> subs.getClassType() == msg.obj)
                                .single();
                        if (subscription != null) {
                            mClientHandlers.remove(subscription);
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Unable to cast to Class<?>", e);
                    }
                    break;
                default:
                    // Any other type falls back to the default Handler processing.
                    super.handleMessage(msg);
            }
        }
    }
}
