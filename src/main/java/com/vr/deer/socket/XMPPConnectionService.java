/*
 * Android bound service that owns one XMPP client, relays its chats, receipts, chat states and
 * connection changes to subscribed clients over Messenger, and turns client requests into XMPP
 * sends. onBind and onRebind call connect(), which builds or reconnects the client on an io thread
 * and then, on the main thread, subscribes to its streams into mDisposables; a failure schedules
 * another attempt after five seconds. Clients send Messages whose what holds a MessageType value,
 * and a subscribe registers a Subscription whose types decide which incoming events are forwarded.
 * Queue resends and acknowledgements travel as local broadcasts instead. onUnbind disconnects,
 * disposes every stream subscription and drops all subscribers.
 */
package com.vr.deer.socket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.vr.deer.controller.conversation.ArchiveBundle;
import com.vr.deer.controller.conversation.ConversationActivity;
import com.vr.deer.controller.conversation.PendingMessage;
import com.vr.deer.socket.models.MessageData;
import com.vr.deer.socket.models.ReceiveChatState;
import com.vr.deer.socket.models.ReceiveReceived;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.socket.models.SmackChatBundle;
import com.vr.deer.utils.DateUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class XMPPConnectionService  extends Service {
    public static String TAG = XMPPConnectionService.class.getSimpleName();

    /**
     * Stays null until connect() succeeds with stored ids; most handler cases return early while
     * it is null, and it is kept across unbinds so the next connect() reuses it.
     */
    private XMPPClient mClient;
    /**
     * The chat chosen by the last create_chat; sendChatMessage, send_chat_state and getMAM all
     * send through it.
     */
    private SmackChatBundle mChatBundle;
    final Messenger mMessenger = new Messenger(new XMPPConnectionServiceMessengerHandler()); //target we publish for clients to send messages to XMPPConnectionServiceMessengerHandler.
    /**
     * Replaced with a fresh container at every bind and rebind, because onUnbind disposes the old
     * one and a disposed CompositeDisposable immediately disposes anything added to it later.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * While false, the handler drops every incoming client message.
     */
    private Boolean isBinded = false;
    private boolean isFirstTimeUser = false;
    /**
     * Set by connect() once a client exists; get_archive waits on it for the connected state.
     */
    private Observable<XMPPClient.ConnectionState> mConnectionStateObservable;
    public static final String XMPPCONNECTION_SERVICE_INTENT_KEY = "XMPPCONNECTION_SERVICE_INTENT";
    private Disposable reconnectTimerDisposable;
    // The subscribe handler's connection state subscription; a new subscribe replaces it.
    private Disposable mConnectionStateDisposable;

    /**
     * Parses JSON bodies of server messages in processMessage, with custom adapters for dates and
     * ServerMessage; lenient mode lets Gson accept loosely formed JSON.
     */
    private Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateUtils.ServerDateGsonHandler())
            .registerTypeAdapter(ServerMessage.class, ServerMessage.getGsonAdapter())
            .setLenient()
            .create();

    private androidx.localbroadcastmanager.content.LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Registered in onBind; resends each PendingMessage of a queue broadcast through
     * sendMessageQueueMessage with its stored stanza id, receiver and thread.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored before the equals call.
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("MESSAGE_QUEUE_SEND_MESSAGE")) {
                List<PendingMessage> list = (List<PendingMessage>) intent.getSerializableExtra("pending_message_list");
                com.annimon.stream.Stream.of(list).forEach(message -> {
                    sendMessageQueueMessage(message.getBody(), message.getThreadID(), message.getXmpp(), message.getReceiver().toString());
                });
            }
        }
    };

    /**
     * Types of messages exchanged with bound clients.
     */
    public enum MessageType
    {
        /**
         * Each number is the Message.what code on the wire; handleMessage maps what back to a
         * value by comparing these numbers, so they must stay distinct.
         */
        subscribe(0),
        unsubscribe(-1),
        initial_connection_state(998),
        connection_state_changed(999),
        create_chat(4),
        receive_chat(1),
        receive_headline(2),
        receive_received(3),
        get_archive(9),
        send_message(5),
        sent_message(6),
        receive_chat_state(7),
        send_chat_state(8),
        receive_mam(10);

        private Integer value;

        MessageType(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return this.value;
        }


    }

    /**
     * One client registration: types choose which events sendMessageToHandler forwards, messenger
     * is where they go, and classType identifies the client. equals compares only the class names,
     * so two subscriptions from the same class count as the same entry for contains and remove.
     */
    public static class Subscription
    {
        ArrayList<MessageType> types;
        Class<?> classType;
        Messenger messenger;

        public Subscription(ArrayList<MessageType> types, Class<?> classType, Messenger messenger) {
            this.types = types;
            this.classType = classType;
            this.messenger = messenger;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Subscription) {
                return classType.getName().equals(((Subscription) o).getClassType().getName());
            } else {
                return false;
            }
        }

        public ArrayList<MessageType> getTypes() {
            return types;
        }

        public void setTypes(ArrayList<MessageType> types) {
            this.types = types;
        }

        public Class<?> getClassType() {
            return classType;
        }

        public void setClassType(Class<?> classType) {
            this.classType = classType;
        }

        public Messenger getMessenger() {
            return messenger;
        }

        public void setMessenger(Messenger messenger) {
            this.messenger = messenger;
        }
    }
    /**
     * Keeps track of all current registered clients.
     */
    private List<Subscription> mClientHandlers = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    /**
     * Delivers one Message to one subscriber; if the remote side is gone or the Message was
     * already sent, the subscriber is dropped from mClientHandlers.
     */
    private void sendMessageToMessenger(Subscription subscription, Message message) {
        try {
            subscription.getMessenger().send(message);
        } catch (RemoteException exception) {
            Log.e(TAG, "Unable to send message to client", exception);
            // The client is dead. Remove it from the list.
            mClientHandlers.remove(subscription);
        } catch (IllegalStateException exception) {
            Log.e(TAG, "Message in use, duplicated, ", exception);
            // The client is dead. Remove it from the list.
            mClientHandlers.remove(subscription);
        }
    }

    /**
     * Send a message to all registered clients that the connection state has changed.
     * @param state The new connection state
     */
    private void onConnectionStateChanged(XMPPClient.ConnectionState state) {
        // Every subscriber gets the change regardless of its types, with the state object in obj.
        Message msg = Message.obtain(null, MessageType.connection_state_changed.value, state);
        // The same change also goes out as a local broadcast for components that are not bound.
        mLocalBroadcastManager.sendBroadcast(new Intent("CONNECTION_STATE_CHANGED").putExtra("connection_state", state));
        com.annimon.stream.Stream.of(mClientHandlers).forEach(subscription -> {
            sendMessageToMessenger(subscription, msg);
        });
    }

    /**
     * Only archive entries whose sender equals the requested one are kept. Entries for which
     * getFrom().asEntityBareJidIfPossible() is null are kept as well. Each kept message goes to receive_mam subscribers
     * and gets a delivery receipt.
     */
    private void getMAM(String sender, Date from) {
        // Runs on an io thread, from the get_archive subscription each time the connection reports
        // connected.
        com.annimon.stream.Stream.of(mClient.getArchive(sender, from)).filter(forwarded -> {
            boolean result;
            if (forwarded.getForwardedStanza().getFrom().asEntityBareJidIfPossible() != null) {
                result = forwarded.getForwardedStanza().getFrom().asEntityBareJidIfPossible().toString().equals(sender);
                Log.d("testtest", "from : " + forwarded.getForwardedStanza().getFrom().asEntityBareJidIfPossible().toString()
                    + "== sender: " + sender
                        + "== result :" + result
                );
            } else {
                result = true;
            }
            return result;
        }).forEach(forwarded -> {
            try {
                // Archived stanzas that are not chat messages throw here and are only logged, so
                // they get neither forwarding nor a receipt.
                org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) forwarded.getForwardedStanza();
                MessageData data = new MessageData(message.getFrom().asEntityBareJidIfPossible(), message, mChatBundle.getChat2(), forwarded.getDelayInformation());
                Log.d("Forwarded", data.getStamp().toString());
                sendMessageToHandler(MessageType.receive_mam, data);
                // Send a delivery receipt for the archived message.
                org.jivesoftware.smack.packet.Message replyMessage = DeliveryReceiptManager.receiptMessageFor(message);
                // The receipt result is ignored; a failed send is only logged.
                mClient.sendMessage(mChatBundle.getChat2(), replyMessage).subscribe(sentReceipt -> {

                }, error -> {
                    Log.e(TAG, "Cannot send message receive", error);
                });
            } catch (ClassCastException exception) {
                Log.e(TAG, "Cannot convert stanza to message", exception);
            }
            Log.d(TAG, "forwarded message stanza: " + forwarded.getForwardedStanza());
            Log.d(TAG, "forwarded message: " + forwarded.toXML(forwarded.getNamespace()));
        });
    }

    // Sends a queued message again with its original stanza id.
    final void sendMessageQueueMessage(String toSend, String threadId, String xmpp, String receiver) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.setBody(toSend);
        message.setThread(threadId);
        // Reuses the queued id instead of letting Smack pick a new one, so the id the queue holds
        // travels with the stanza.
        message.setStanzaId(xmpp);
        try {
            // The recipient is the receiver id plus "@ejabberd": "42" becomes "42@ejabberd". If that
            // fails to parse, no recipient is set but sending is still tried.
            message.setTo(JidCreate.from(receiver + "@ejabberd"));
        } catch (XmppStringprepException exception) {
            exception.printStackTrace();
        }
        try {
            // Failures are only printed; nothing is reported back to the broadcast sender.
            mClient.sendChatMessageStanza(message);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends through the current chat bundle, so create_chat must come first. The threadId argument
     * becomes the thread id.
     */
    private void sendChatMessage(String body, Integer messageId, String threadId) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.setBody(body);
        message.setThread(threadId);
        try {
            mChatBundle.getChat2().send(message);
            // The ConversationActivity subscriber is found by class identity, not by the types it
            // asked for.
            Subscription subscription = com.annimon.stream.Stream.of(mClientHandlers).filter(candidate -> {
                return candidate.classType == ConversationActivity.class;
            }).findFirst().get();
            // Tell ConversationActivity that the message was sent
            if (subscription != null) {
                // arg1 returns the message id the client sent, and obj carries the stanza id of the
                // sent message, so the activity can match its entry.
                sendMessageToMessenger(subscription, Message.obtain(null, MessageType.sent_message.getValue(), messageId, -1, message.getStanzaId()));
            }
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes incoming chat states to subscribers of receive_chat_state only.
     */
    private void processChatStateReceived(ReceiveChatState state) {
        sendMessageToHandler(MessageType.receive_chat_state, state);
    }

    /**
     * Routes delivery receipts to subscribers of receive_received only.
     */
    private void processReceived(ReceiveReceived received) {
        sendMessageToHandler(MessageType.receive_received, received);
    }

    /**
     * Called for each id from the client's ack stream; announces it as the stanza_id extra of a
     * local broadcast.
     */
    private void sendAckBroadcast(String xmpp) {
        Log.d(TAG, "acknowledged : "+ xmpp);
        Intent intent = new Intent("RECEIVE_MESSAGE_QUEUE_ACK");
        intent.putExtra("stanza_id", xmpp);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void processMessage(MessageData data) {
        Log.d(TAG, "Data: " + data.getMessage().getBody());
        org.jivesoftware.smack.packet.Message message = data.getMessage();
        Log.d(TAG, "message.getBody() :" + message.getBody());
        Log.d(TAG, "message.getFrom() :" + message.getFrom());
        Log.d(TAG, data.getEntityBareJid().getLocalpart().toString());
        // Messages from the JID local part "1" carry server messages.
        if (data.getEntityBareJid().getLocalpart().toString().equals("1")) {
            ServerMessage serverMessage;
            try {
                // Bodies that are not valid JSON fall back to being delivered as ordinary chat, so
                // a plain text message from local part 1 still reaches receive_chat subscribers.
                serverMessage = mGson.fromJson(message.getBody(), ServerMessage.class);
            } catch (JsonSyntaxException exception) {
                // Deserialization failed.
                sendMessageToHandler(MessageType.receive_chat, data);
                return;
            }

            // Parsed messages lacking a type are logged and dropped instead of forwarded.
            if (serverMessage.getMessage().getType() == null) {
                Log.e(TAG, "Error while processing headline message. Data: " + message.getBody());
            } else {
                sendMessageToHandler(MessageType.receive_headline, serverMessage);
            }
        } else {

            // Every other sender's message goes to receive_chat subscribers.
            sendMessageToHandler(MessageType.receive_chat, data);
        }
    }

    /**
     * Builds a separate Message per subscriber because a Message object can be sent only once;
     * reusing one would make the second send throw IllegalStateException and drop that subscriber.
     */
    private void sendMessageToHandler(MessageType type, Object data) {
        com.annimon.stream.Stream.of(mClientHandlers).filter(subscription -> subscription.types.contains(type)).forEach(subscription -> {
            Message msg = Message.obtain(null, type.value, data);
            sendMessageToMessenger(subscription, msg);
        });
    }

    /**
     * Connects to the server and returns the binder of the messenger that clients send messages to.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");

        // A new container is needed since onUnbind disposed the previous one.
        mDisposables = new CompositeDisposable();
        connect();
        isBinded = true;

        // Created here, so local broadcasts and the receiver registration depend on a bind having
        // happened; onDestroy unregisters the receiver.
        mLocalBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(mMessageReceiver, new android.content.IntentFilter("MESSAGE_QUEUE_SEND_MESSAGE"));


        return mMessenger.getBinder();
    }

    /**
     * Created with the service's Messenger, so it handles client messages on the thread that
     * constructed the service.
     */
    private class XMPPConnectionServiceMessengerHandler extends Handler {
        private XMPPConnectionService outerService() {
            return XMPPConnectionService.this;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are identified by message.what, which holds a MessageType value.
            MessageType type = com.annimon.stream.Stream.of(MessageType.values()).filter(messageType -> messageType.value == msg.what).single();
            // Checked after decoding the type; messages arriving after onUnbind are dropped.
            if (!isBinded) {
                return;
            }

            switch (type) {
                // Clearing first means only the most recent subscriber stays registered, so the
                // contains check always finds an empty list.
                case subscribe:
                    try {
                        Subscription subscription = (Subscription) msg.obj;
                        mClientHandlers.clear();
                        if (!mClientHandlers.contains(subscription)) {
                            mClientHandlers.add(subscription);
                            Log.d(TAG, "Adding subscription from: " + subscription.getClassType().getName());
                        } else {
                            Log.d(TAG, "Subscription class: " + subscription.getClassType().getName() + " already existed");
                        }

                        // Without a client the subscriber only learns disconnected here; later
                        // changes still arrive through connect()'s subscription via
                        // onConnectionStateChanged.
                        if (mClient == null) {
                            sendMessageToMessenger(subscription, Message.obtain(null, MessageType.initial_connection_state.value, XMPPClient.ConnectionState.disconnected));
                            return;
                        }

                        // Any state other than connected, including a null one, is reported as
                        // disconnected.
                        if (mClient.getConnectionState() == null) {
                            sendMessageToMessenger(subscription, Message.obtain(null, MessageType.initial_connection_state.value, XMPPClient.ConnectionState.disconnected));
                        } else if (mClient.getConnectionState().equals(XMPPClient.ConnectionState.connected)){
                            sendMessageToMessenger(subscription, Message.obtain(null, MessageType.initial_connection_state.value, XMPPClient.ConnectionState.connected));
                        } else {
                            sendMessageToMessenger(subscription, Message.obtain(null, MessageType.initial_connection_state.value, XMPPClient.ConnectionState.disconnected));
                        }

                        if (mConnectionStateDisposable != null) {
                            mConnectionStateDisposable.dispose();
                        }
                        // skip(1) drops the first emission since the current state was just sent
                        // above; a null state is forwarded as disconnected. Observed on an io
                        // thread, so these notifications leave from there.
                        mConnectionStateDisposable = mClient.getConnectionStateSubject().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).skip(1).subscribe(state -> {
                            if (state != null) {
                                outerService().onConnectionStateChanged(state);
                            } else {
                                outerService().onConnectionStateChanged(XMPPClient.ConnectionState.disconnected);
                            }
                        }, error -> {
                            Log.d("#last error", "" + error);
                        });
                        mDisposables.add(mConnectionStateDisposable);
                    } catch (ClassCastException exception) {
                        Log.e(TAG, "Unable to cast to Class<?>", exception);
                    }
                    break;
                case unsubscribe:
                    try {
                        // obj carries the client's Class, matched against classType by identity;
                        // an unknown class ends in NoSuchElementException and is ignored.
                        Object _class = msg.obj;
                        Subscription clientHandler = com.annimon.stream.Stream.of(mClientHandlers).filter(subscription -> subscription.classType == _class).single();
                        if (clientHandler != null) {
                            mClientHandlers.remove(clientHandler);
                        }
                    } catch (ClassCastException exception) {
                        Log.e(TAG, "Unable to cast to Class<?>", exception);
                    } catch (NoSuchElementException error) {
                        // mClientHandlers doesn't contain subscription.
                    }
                    break;

                case create_chat:
                    if (mClient == null) {
                        return;
                    }
                    // arg1 is the partner's numeric id and obj the thread; the chat is kept when
                    // its partner's local part already equals that id, for example arg1 42 with
                    // partner 42@ejabberd, and otherwise replaced by a new chat with
                    // "42@ejabberd".
                    String xmpp = "" + msg.arg1;
                    if (mChatBundle == null || !mChatBundle.getChat2().getXmppAddressOfChatPartner().getLocalpart().toString().equals(xmpp)) {
                        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
                        String xmppAddress = String.format(Locale.ENGLISH, "%d@ejabberd", msg.arg1);
                        mChatBundle = mClient.createChat(xmppAddress, msg.obj.toString());
                    }
                    break;
                case get_archive:
                    if (mClient == null) {
                        return;
                    }
                    ArchiveBundle archiveBundle = (ArchiveBundle) msg.obj;
                    // Fetches the archive each time the connection reports connected, so a
                    // reconnect fetches it again; the subscription lives in mDisposables until
                    // unbind.
                    Disposable archiveDispo = mConnectionStateObservable.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                            .filter(state -> state == XMPPClient.ConnectionState.connected)
                            .subscribe(state -> getMAM(String.format("%s@ejabberd", archiveBundle.getSender()), archiveBundle.getFrom()));
                    mDisposables.add(archiveDispo);
                    break;
                case send_message:
                    try {
                        // obj is the body, arg1 the client's own message id echoed back in
                        // sent_message, and arg2 the thread id sent as text, for example 7
                        // becoming "7".
                        String body = (String) msg.obj;
                        Integer messageId = msg.arg1;
                        Integer threadId = msg.arg2;
                        sendChatMessage(body, messageId, threadId.toString());
                    } catch (ClassCastException exception) {
                        Log.e(TAG, "Cannot cast object to string", exception);
                    }
                    break;
                case send_chat_state:
                    if (mClient == null) {
                        return;
                    }
                    ChatState chatState;
                    try {
                        chatState = (ChatState) msg.obj;
                        // A missing chat bundle raises NullPointerException here, which the same
                        // catch logs.
                        mClient.sendState(chatState, mChatBundle.getChat2(), mChatBundle.getThread());
                    } catch (ClassCastException | SmackException.NotConnectedException | NullPointerException exception) {
                        // Could not cast to chat state type.
                        Log.e(TAG, "Cannot cast to chat state", exception);
                    }
                    break;
                default:
                    // Codes not handled here, such as receive_chat, go to the base Handler, which
                    // does nothing with them.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mDisposables = new CompositeDisposable();
        connect();
        isBinded = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.d(TAG, "onUnbind()");
        if (mClient != null) {
            mClient.disconnect();
        }
        mDisposables.dispose();
        if (reconnectTimerDisposable != null) {
            reconnectTimerDisposable.dispose();
        }
        mClientHandlers.clear();
        isBinded = false;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        mLocalBroadcastManager.unregisterReceiver(mMessageReceiver);
        isBinded = false;
    }

    /**
     * Passes straight to the client, so it needs a successful connect() first.
     */
    public Observable<org.jivesoftware.smack.packet.Message> sendMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
        return mClient.sendMessage(chat, message);
    }

    /**
     * Stream events are only processed while at least one subscriber exists; earlier events are
     * dropped, not buffered.
     */
    private boolean isClientHandlersNotEmpty() {
        return mClientHandlers != null && mClientHandlers.size() > 0;
    }

    private void connect() {

        Log.d(TAG, "Connection is not active");

        // Only one retry may be pending. It is kept outside mDisposables; unbind cancels it
        // and the next bind connects again.
        if (reconnectTimerDisposable != null) {
            reconnectTimerDisposable.dispose();
            reconnectTimerDisposable = null;
        }
            // The supplier runs on an io thread, so connecting and reading preferences happen off
            // the main thread.
            Disposable connecting = Observable.defer(() -> {
                // if client is null, create it from the stored credentials
                if (mClient == null) {
                    // Missing ids read as -1 and a missing token as null.
                    SharedPreferences sharedPreferences = this.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
                    Integer cid =  sharedPreferences.getInt("cid", -1);
                    Integer uid = sharedPreferences.getInt("uid", -1);
                    String token = sharedPreferences.getString("TOKEN", null);

                    // Both ids must be positive; otherwise the supplier returns null, which RxJava
                    // reports as an error, so the error branch schedules another attempt.
                    if (cid > 0 && uid > 0) {
                        Log.d(TAG, "Login with uid: " + uid + ", cid " + cid);
                        XMPPClient cli = null;
                        try {
                            cli = new XMPPClient(new User(uid, cid), token);
                            cli.connect();
                        } catch (NullPointerException ex) {
                            // Logged to Crashlytics and rethrown, so the error branch still
                            // reports disconnected and retries.
                            com.crashlytics.android.Crashlytics.logException(ex);
                            throw ex;
                        }
                        return Observable.just(cli);
                    } else {
                        return null;
                    }
                }

                // An existing client is reconnected and reused rather than rebuilt.
                mClient.connect();
                return Observable.just(mClient);
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(client -> {
                                // Runs on the main thread; each connect adds fresh stream
                                // subscriptions to the current mDisposables.
                                mClient = client;
                                mDisposables.add(client.getNewMessages().subscribe(data -> {
                                    if (isClientHandlersNotEmpty()) {
                                        // pass from smack into XMPPConnectionService.MessageType
                                        Log.d(TAG, data.getMessage().getBody());
                                        processMessage(data);
                                    }
                                }));

                                mDisposables.add(client.getReceived().subscribe(received -> {
                                    if (isClientHandlersNotEmpty()) {
                                        Log.d(TAG, String.format("From: %s, XMPP: %s", received.getFrom(), received.getXmpp()));
                                        processReceived(received);
                                    }
                                }));

                                mDisposables.add(client.getChatState().subscribe(state -> {
                                    if (isClientHandlersNotEmpty()) {
                                        Log.d(TAG, String.format("From: %s, thread: %s, state: %s", state.getFrom(), state.getThreadID(), state.getChatState().name()));
                                        processChatStateReceived(state);
                                    }
                                }));

                                // Each acknowledged stanza id becomes a local broadcast.
                                mDisposables.add(client.getAck().subscribe(this::sendAckBroadcast));
                                mConnectionStateObservable = client.getConnectionStateObservable();
                                // Every connection change reaches all subscribers and the local
                                // broadcast.
                                mDisposables.add(mConnectionStateObservable.subscribe(state -> {
                                    onConnectionStateChanged(state);
                                }));
                            },
                            error -> {

                                // Subscribers hear disconnected before the retry timer starts.
                                onConnectionStateChanged(XMPPClient.ConnectionState.disconnected);
                                // Retry the connection after 5 seconds
                                reconnectTimerDisposable =  Observable.timer(5, TimeUnit.SECONDS)
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(s -> {

                                    // A retry is skipped while the client reports its own
                                    // reconnect in progress.
                                    if (mClient != null && mClient.getMIsReconnecting()) {
                                        return;
                                    }
                                    connect();
                                    reconnectTimerDisposable = null;
                                });
                            });
            mDisposables.add(connecting);

    }
}
