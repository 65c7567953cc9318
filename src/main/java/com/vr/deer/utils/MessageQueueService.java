/*
 * Keeps outgoing chat messages in an in-memory queue keyed by message id and resends them until an
 * acknowledgement arrives or three sends go unanswered. Clients bind to it and pass work through a
 * Messenger whose handler turns each message code into an action. Added or manually resent
 * messages go through send(), which broadcasts every pending message while connected, moves each
 * one to waiting-for-acknowledgement and schedules its next try. A 1.5-second interval timer calls
 * triggerResend() to return due messages to pending or to time them out in Realm.
 * MessageQueueReceiver feeds acknowledgements and connection changes back into the queue, the
 * stored connection state and the timer.
 */
package com.vr.deer.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.vr.deer.controller.conversation.PendingMessage;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.socket.XMPPClient;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.realm.Sort;
import io.realm.Realm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageQueueService extends Service {
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Created in onBind. Its binder is what clients receive, and its handler runs every queue
     * action.
     */
    Messenger mMessenger;
    Realm mRealm;
    /**
     * Reply messenger of the last client that sent subscribe; a later subscribe replaces it.
     */
    Messenger mSubscribedMessageHandler;

    public static class Subscription {
        Class<?> classType;
        Messenger messenger;

        /**
         * Two subscriptions are equal when their class types have the same name; the messenger is
         * not compared.
         */
        public boolean equals(Object obj) {
            if (obj instanceof MessageQueueService.Subscription) {
                return this.classType.getName().equals(((MessageQueueService.Subscription) obj).classType.getName());
            }
            return false;
        }

        public Subscription(Class<?> cls, Messenger messenger) {
            this.classType = cls;
            this.messenger = messenger;
        }

        public Class<?> getClassType() {
            return this.classType;
        }

        public void setClassType(Class<?> cls) {
            this.classType = cls;
        }

        public Messenger getMessenger() {
            return this.messenger;
        }

        public void setMessenger(Messenger messenger) {
            this.messenger = messenger;
        }
    }

    public static final String CONNECTION_STATE_CHANGED = "CONNECTION_STATE_CHANGED";
    public static final String MESSAGE_QUEUE_SEND_MESSAGE = "MESSAGE_QUEUE_SEND_MESSAGE";
    public static final String RECEIVE_MESSAGE_QUEUE_ACK = "RECEIVE_MESSAGE_QUEUE_ACK";
    BroadcastReceiver messageQueueReceiver = new MessageQueueReceiver(this);
    /**
     * Messages known to the service, keyed by the decimal text of the Realm message id. An entry
     * leaves the map only on acknowledgement or on timeout.
     */
    HashMap<String, PendingMessage> queue = new HashMap<>();
    /**
     * isSending blocks a nested send(), and isCounting records whether the resend timer is
     * running.
     */
    private boolean isSending = false;
    private boolean isCounting = false;
    private Disposable mTimerDisposable;
    /**
     * Starts as disconnected, so nothing is broadcast until a connected event arrives through
     * MessageQueueReceiver.
     */
    XMPPClient.ConnectionState mConnectionState = XMPPClient.ConnectionState.disconnected;

    /**
     * Each value is the Message.what code that a client uses for that action.
     */
    public enum MessageQueueAction {
        subscribe(0),
        unsubscribe(-1),
        addMessage(1),
        removeMessage(2),
        receiveAck(3),
        sendMessage(4),
        resendMessage(5),
        markTimeout(6);
        
        private Integer value;

        private MessageQueueAction(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return this.value;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The receiver, messenger and Realm are created only on bind. onDestroy uses all three, so
        // it expects onBind to have run first.
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_MESSAGE_QUEUE_ACK);
        intentFilter.addAction(CONNECTION_STATE_CHANGED);
        this.mLocalBroadcastManager.registerReceiver(this.messageQueueReceiver, intentFilter);
        this.mMessenger = new Messenger(new MessageQueueActionHandler(this));
        this.mRealm = Realm.getDefaultInstance();
        return this.mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped first so that no later tick reaches triggerResend and markTimeout
        // after the Realm is closed.
        stopTimer();
        this.mLocalBroadcastManager.unregisterReceiver(this.messageQueueReceiver);
        this.mRealm.close();
    }

    class MessageQueueActionHandler extends Handler {
        private Context applicationContext;

        MessageQueueActionHandler(Context context) {
            this.applicationContext = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message message) {
            // The action is looked up by its code. single() needs exactly one match, so an unknown
            // what code throws here instead of reaching the default branch.
            MessageQueueService.MessageQueueAction messageQueueAction = Stream.of(MessageQueueAction.values()).filter(action -> action.getValue() == message.what).single();
            switch (messageQueueAction) {
                case subscribe:
                    // Only the reply messenger is kept; this action carries no other data.
                    MessageQueueService.this.mSubscribedMessageHandler = message.replyTo;
                    return;
                case addMessage:
                    MessageQueueService.this.addToQueue((PendingMessage) message.obj);
                    return;
                case removeMessage:
                    return;
                case sendMessage:
                    return;
                case resendMessage:
                    MessageQueueService.this.manualResend((PendingMessage) message.obj);
                    return;
                // unsubscribe, receiveAck and markTimeout fall through to the base Handler.
                default:
                    super.handleMessage(message);
                    return;
            }
        }
    }

    /**
     * Broadcasts every pending message with fewer than three tries, newest first, as one
     * serializable list in a single intent. It then marks each of them as waiting for
     * acknowledgement, stamps it with the current time, sets its next try three seconds later and
     * adds one to its retry count. The bookkeeping runs even when not connected, so a try is
     * counted without a broadcast. Finally the timer starts if anything is now waiting.
     */
    private void send() {
        if (this.isSending) {
            return;
        }
        this.isSending = true;

        // Newest messages first
        final List<PendingMessage> pending = Stream.of(pending()).sortBy(pendingMessage -> -pendingMessage.getTimestamp().getTime()).toList();
        if (this.mConnectionState != null && this.mConnectionState.equals(XMPPClient.ConnectionState.connected)) {
            Intent intent = new Intent();
            intent.setAction(MESSAGE_QUEUE_SEND_MESSAGE);
            intent.putExtra("pending_message_list", (Serializable) pending);
            this.mLocalBroadcastManager.sendBroadcast(intent);
        }
        Stream.of(pending).forEach(pendingMessage -> {
            // The list holds the same objects as the queue, so these setters change the queued
            // entries. Example: an entry with retry 0 sent at 12.0 s ends with retry 1 and its
            // next try at 15.0 s.
            MessageQueueService.this.queue.get(pendingMessage.getId()).setState(PendingMessage.State.waitingAcknowledge);
            Date date = new Date();
            MessageQueueService.this.queue.get(pendingMessage.getId()).setTimestamp(date);
            MessageQueueService.this.queue.get(pendingMessage.getId()).setNextResendTime(getNextTryTimestamp(date));
            MessageQueueService.this.queue.get(pendingMessage.getId()).setRetry(pendingMessage.getRetry() + 1);
        });
        this.isSending = false;
        requestTimer();
    }

    // Next resend attempt is due three seconds after the given time
    private Date getNextTryTimestamp(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, 3);
        return calendar.getTime();
    }

    private void addToQueue(PendingMessage pendingMessage) {
        // An id that is already queued is replaced by the new object, so its state and retry count
        // become whatever that object holds.
        this.queue.put(pendingMessage.getId(), pendingMessage);
        send();
    }

    /**
     * MessageQueueReceiver also uses this to match acknowledgements. It returns a fresh list, so
     * filtering it leaves the queue unchanged.
     */
    final List<PendingMessage> waitingAcknowledge() {
        ArrayList<PendingMessage> messages = new ArrayList<>(this.queue.values());
        return Stream.of(messages).filter(pendingMessage -> pendingMessage.getState() == PendingMessage.State.waitingAcknowledge).toList();
    }

    private List<PendingMessage> pending() {
        ArrayList<PendingMessage> messages = new ArrayList<>(this.queue.values());
        // Messages that have had three tries stay out of every later send until manualResend or
        // onDisconnected resets their count.
        return Stream.of(messages).filter(pendingMessage -> pendingMessage.getState() == PendingMessage.State.pending && pendingMessage.getRetry() < 3).toList();
    }

    private boolean isTimerValid() {
        // The check has a side effect: when nothing awaits acknowledgement it stops the timer, so
        // the interval ends on the first idle tick.
        if (waitingAcknowledge().size() > 0) {
            return true;
        }
        stopTimer();
        return false;
    }

    /**
     * A queued message goes back to pending with zero retries, which gives it three fresh tries.
     * An unknown message is added as given.
     */
    private void manualResend(PendingMessage pendingMessage) {
        Log.d("MessageQueue", "MessageQueue ManualResend()");
        if (this.queue.containsKey(pendingMessage.getId())) {
            this.queue.get(pendingMessage.getId()).setState(PendingMessage.State.pending);
            this.queue.get(pendingMessage.getId()).setRetry(0);
        } else {
            this.queue.put(pendingMessage.getId(), pendingMessage);
        }
        send();
    }

    /**
     * Runs on every timer tick. Example: after the first send, retry is 1. Once the clock reaches
     * the next try time, the message returns to pending and is sent again (retry 2), then once
     * more (retry 3). When its next try time passes with retry at 3, it is timed out and removed,
     * about three seconds after the third send.
     */
    private void triggerResend() {
        Log.d("MessageQueue", "MessageQueue triggerResend()");
        if (!isTimerValid()) {
            return;
        }
        final Date date = new Date();

        // Due messages with retries left go back to pending; those out of retries time out
        List<PendingMessage> timeoutMessages = Stream.of(waitingAcknowledge()).map(pendingMessage -> {
            // The map step only moves due messages that have tries left back to pending. Every
            // message passes on unchanged to the filter, which keeps the due ones whose retry is
            // exactly 3.
            if (date.compareTo(pendingMessage.getNextResendTime()) >= 0 && pendingMessage.getRetry() < 3) {
                MessageQueueService.this.queue.get(pendingMessage.getId()).setState(PendingMessage.State.pending);
            }
            return pendingMessage;
        }).filter(pendingMessage -> date.compareTo(pendingMessage.getNextResendTime()) >= 0 && pendingMessage.getRetry() == 3).toList();

        markTimeout(timeoutMessages);
        send();
    }

    void onConnected() {
        Log.d("MessageQueue", "MessageQueue Connect()");
        stopTimer();
        // The Realm is reopened if it is missing or closed before it is queried.
        if (this.mRealm == null || this.mRealm.isClosed()) {
            this.mRealm = Realm.getDefaultInstance();
        }

        // Reloads from Realm the messages this user sent, with a conversation and receiver set,
        // whose state is timeout or unacknowledge, oldest first. Ids that are already queued are
        // skipped, so their state and retry count are kept.
        Stream.of(this.mRealm.where(RealmMessage.class).isNotNull("conversation").isNotNull("receiver").equalTo("isSender", true).beginGroup().equalTo("sendMessageState", RealmMessage.SendMessageState.timeout.getValue()).or().equalTo("sendMessageState", RealmMessage.SendMessageState.unacknowledge.getValue()).endGroup().findAllSorted("timestamp", Sort.ASCENDING)).forEach(realmMessage -> {
            if (!MessageQueueService.this.queue.containsKey(realmMessage.getId().toString())) {
                PendingMessage pendingMessage = new PendingMessage(realmMessage.getXmpp(), realmMessage.getId().toString(), realmMessage.getBody(), realmMessage.getReceiver(), realmMessage.getConversation().getId().toString());
                MessageQueueService.this.queue.put(pendingMessage.getId(), pendingMessage);
            }
        });
        send();
    }

    void onDisconnected() {
        Log.d("MessageQueue", "MessageQueue disConnected()");
        stopTimer();
        // Waiting messages have their retry count set back to zero, so they get three tries again.
        // startTimer is called directly, so the timer runs even when nothing waits, and
        // isTimerValid then stops it on the first tick.
        Stream.of(waitingAcknowledge()).forEach(pendingMessage -> {
            MessageQueueService.this.queue.get(pendingMessage.getId()).setRetry(0);
        });
        startTimer();
    }

    public void markTimeout(final List<PendingMessage> list) {
        // All updates run in one Realm transaction. A message with no xmpp id is skipped entirely,
        // so it is neither marked nor removed from the queue.
        mRealm.executeTransaction(realm -> Stream.of(list).forEach(pendingMessage -> {
            if (pendingMessage.getXmpp() == null) {
                return;
            }
            // A missing Realm record is tolerated, and the queue entry is still removed.
            RealmMessage realmMessage = mRealm.where(RealmMessage.class).equalTo("id", Integer.valueOf(pendingMessage.getId())).findFirst();
            if (!(realmMessage == null || realmMessage.getSendMessageState() == RealmMessage.SendMessageState.timeout)) {
                realmMessage.setSendMessageState(RealmMessage.SendMessageState.timeout);
            }
            if (MessageQueueService.this.queue.containsKey(pendingMessage.getId())) {
                MessageQueueService.this.queue.remove(pendingMessage.getId());
            }
        }));
    }

    private void sendMessageToMessenger(Message message) {
        try {
            this.mSubscribedMessageHandler.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing isCounting lets requestTimer start a new interval, and dispose ends the current
     * interval at once.
     */
    public void stopTimer() {
        this.isCounting = false;
        if (this.mTimerDisposable != null) {
            this.mTimerDisposable.dispose();
        }
    }

    public void requestTimer() {
        // Starts the timer only when something awaits acknowledgement and no interval is already
        // counting.
        if (waitingAcknowledge().size() != 0 && !this.isCounting) {
            startTimer();
        }
    }

    Observer<Long> startTimer() {
        // isCounting is set before subscribing because takeUntil checks it on every tick.
        this.isCounting = true;
        Observer<Long> observer = getObserver();
        getObservable().subscribe(observer);
        return observer;
    }

    private Observer<Long> getObserver() {
        return new Observer<Long>() {
            @Override
            public void onComplete() {
                // Completion comes from takeUntil after isCounting turned false, so the flag is
                // cleared again here.
                MessageQueueService.this.isCounting = false;
            }

            @Override
            public void onError(Throwable th) {
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // Kept so that stopTimer can dispose of this interval.
                MessageQueueService.this.mTimerDisposable = disposable;

            }

            @Override
            public void onNext(Long aLong) {
                // Each 1.5-second tick, delivered on the Android main thread, checks the queue for
                // due resends.
                MessageQueueService.this.triggerResend();
            }
        };
    }

    private Observable<Long> getObservable() {
        // stopTimer disposes the interval; takeUntil also ends it on the first tick after
        // isCounting turns false.
        return Observable.interval(1500, TimeUnit.MILLISECONDS).takeUntil(tick -> !MessageQueueService.this.isCounting).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
