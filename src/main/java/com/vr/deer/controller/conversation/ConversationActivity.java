/*
 * Shows one chat conversation. Stored messages for the conversation id passed in the intent are
 * loaded from the local Realm store, and every change to that query is mirrored into the chat list
 * adapter. Chat traffic goes through two bound services by exchanging Message objects over
 * Messengers. Outgoing text is written to the store before it is handed to the XMPP service.
 * Incoming chats, archive messages and receipts come back through a Handler that writes to the
 * store, so the change listener updates the list. Services are bound in onStart and unbound in
 * onStop, and the store and its listeners are released in onDestroy.
 */
package com.vr.deer.controller.conversation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.stfalcon.chatkit.messages.MessagesList;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiPopup;
import com.vr.deer.MainActivity;
import com.vr.deer.R;
import com.vr.deer.controller.candidate.Invitation;
import com.vr.deer.controller.conversation.views.MandiMessageInput;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.CloseConversation;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.FlagCategory;
import com.vr.deer.fetch.models.FlagSuspect;
import com.vr.deer.fetch.models.IgnoreTarget;
import com.vr.deer.socket.XMPPClient;
import com.vr.deer.socket.XMPPConnectionService;
import com.vr.deer.socket.models.HeadlineMessage;
import com.vr.deer.socket.models.MessageData;
import com.vr.deer.socket.models.ReceiveChatState;
import com.vr.deer.socket.models.ReceiveReceived;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.utils.DateUtils;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.MessageQueueService;
import com.vr.deer.utils.RealmUtils;
import com.vr.deer.utils.SnackBarUtils;
import com.vr.deer.utils.UiUtils;

import io.reactivex.Observable;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.internal.async.RealmThreadPoolExecutor;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.joda.time.DateTime;

import retrofit2.Response;

/**
 * The activity serves as its own listener for typing, touch, chatkit content typing, input
 * submission, message clicks, selection changes and date-header formatting, so the adapter and the
 * input view call back into this one object.
 */
public class ConversationActivity extends AppCompatActivity implements TextWatcher, View.OnTouchListener,
        com.stfalcon.chatkit.messages.MessageHolders.ContentChecker<ConversationMessage>,
        com.stfalcon.chatkit.messages.MessageInput.InputListener,
        com.stfalcon.chatkit.messages.MessagesListAdapter.OnMessageClickListener,
        com.stfalcon.chatkit.messages.MessagesListAdapter.SelectionListener,
        com.stfalcon.chatkit.utils.DateFormatter.Formatter, MandiMessageInputDelegate {
    private static String TAG = "Conversation Activity";
    /**
     * Content type id registered with the adapter for system lines. hasContentFor pairs it with
     * messages whose author id equals SYSTEM_MESSAGE.
     */
    private static final byte CONTENT_TYPE_SYSTEM = 2;
    /**
     * Used as the id of every system line and as the system author's id and name, so all system
     * lines share one id in the adapter.
     */
    private static String SYSTEM_MESSAGE = "SYSTEM";
    /**
     * Adapter sender id. It equals the id returned by getSelf(), so messages by that author are
     * drawn as outgoing.
     */
    final String senderId = "0";
    /**
     * Ids of rows removed by the delete action. The async delete transaction fills it, and the
     * change listener reads and clears it when the results report deletions.
     */
    private List<String> mDeletions = new ArrayList<>();
    /**
     * Stanza ids whose delivery receipt arrived before sent_message attached that id to a stored
     * row. The list is synchronized because receipt tasks add to it on threadPoolExecutor while
     * sent_message reads and removes inside an async transaction.
     */
    List<String> mPendingReceived = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Assigned in onCreateOptionsMenu and null before that. onSelectionChanged and onBackPressed
     * read items from it.
     */
    Menu menu;
    MandiMessageInput messageInput;
    private Realm mRealm;
    private EmojiPopup mEmojiPopup;
    private com.tapadoo.alerter.Alert mAlert;
    /**
     * 0 while started and 1 after onStop. The disconnected branch shows the connecting alert only
     * when this is not 1.
     */
    private Integer mActivityStatus = 0;
    /**
     * The first disconnected state after the screen opens only disables sending; later disconnects
     * also show the connecting alert.
     */
    private boolean mIsFirstTimeDisconnected = true;
    /**
     * Set by a composing chat state and cleared by an active state or by the end of the typing
     * countdown, which stops as soon as it reads false.
     */
    private boolean isComposing = false;
    private boolean showRelativeTime = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ConversationAdapter<ConversationMessage> messagesAdapter;
    /**
     * The opponent's uid. It is -1 until createChat runs after the XMPP service connects.
     */
    private Integer mReceiver = -1;
    private Integer mConversationId = -1;
    private Conversation mConversation;
    private RealmResults<RealmMessage> mMessages;
    private RealmResults<Invitation> mInvitations;
    /**
     * This user's uid from preferences, 0 when absent. It is compared with conversation uids to
     * tell which side of the conversation this user is on.
     */
    private Integer mSocketSenderJid;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts stored messages toward the 20-message analytics event. It only grows while
     * loggedToFirebase is false.
     */
    private Integer mMessagesCount = 0;
    /**
     * Mirrors this conversation's entry in the count map kept in preferences, so the 20-message
     * event is logged at most once per conversation.
     */
    private boolean loggedToFirebase = false;
    /**
     * Executor that runs receipt updates off the main thread.
     */
    private RealmThreadPoolExecutor threadPoolExecutor = RealmThreadPoolExecutor.newDefaultExecutor();

    AdRequest adRequest;
    SharedPreferences pref;
    /**
     * Last count reported to onSelectionChanged. onBackPressed leaves the screen only when it is
     * 0.
     */
    private int selectionCount;
    /**
     * Category id taken from the checked radio button in the flag dialog, whose button ids are
     * category ids. It is -1 until a button is checked.
     */
    private int selectedFlagCat = -1;
    /**
     * Touch-down position kept by dispatchTouchEvent so that ACTION_UP can decide whether the
     * gesture was a tap.
     */
    private float startX;
    private float startY;

    @BindView(R.id.conversation_messagesList)
    MessagesList messagesList;

    @BindView(R.id.conversation_root)
    RelativeLayout mRootView;

    @BindView(R.id.conversation_actionbar_opponent_title)
    EmojiTextView mOpponentTitle;

    @BindView(R.id.conversation_bottom_adView_layout)
    LinearLayout adViewRoot;

    @BindView(R.id.conversation_bottom_adView)
    AdView bottomAdView;

    @BindView(R.id.conversation_actionbar_typing)
    TextView isTyping;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        ButterKnife.bind(this);
        // The navigation icon goes through onBackPressed, so while messages are selected it clears
        // the selection instead of leaving.
        Toolbar toolbar = findViewById(R.id.conversation_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("mandi_open_conversation_view", new Bundle());
        // This instance belongs to the main thread and is closed in onDestroy. Work on other
        // threads opens its own instance.
        mRealm = Realm.getDefaultInstance();
        // Get Params
        mConversationId = (Integer) getIntent().getExtras().get("conversation_id");
        // Brings this instance up to date with writes made on other threads before the
        // conversation is looked up.
        mRealm.refresh();
        // Null when no row has this id. The message query and the change listener below read from
        // it, so they need a stored conversation.
        mConversation = mRealm.where(Conversation.class).equalTo("id", mConversationId).findFirst();
        pref = getSharedPreferences("heymandi", Context.MODE_PRIVATE);

        // Restores loggedToFirebase from a JSON map in preferences keyed by the conversation id as
        // a string. For example, {"12":true} marks conversation 12 as already logged, so reopening
        // it does not log the event again.
        if (mConversationId != null) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String countMapJson = pref.getString("conversation_count_map", null);
            if (countMapJson != null) {
                HashMap<String, Boolean> countMap = gson.fromJson(countMapJson, new com.google.gson.reflect.TypeToken<HashMap<String, Boolean>>(){}.getType());
                if (countMap.get(mConversationId.toString()) != null) {
                    this.loggedToFirebase = countMap.get(mConversationId.toString());
                }
            }
        }

        // The title shows the other side's message. If this user's cid equals the chosen side's
        // cid, this user is the chosen one and the invitor's message is shown; otherwise the
        // chosen side's message is shown.
        Integer cid = pref.getInt("cid", 0);
        if (mConversation != null) {
            if (cid.equals(mConversation.getChosen().getCid())) {
                mOpponentTitle.setText(mConversation.getInvitorMessage());
            } else {
                mOpponentTitle.setText(mConversation.getChosenMessage());
            }
        }
        mSocketSenderJid = pref.getInt("uid", 0);

        // Asynchronous query of this conversation's messages, sorted oldest first. Results only
        // arrive later through the listener, so the list holds just the system lines added at the
        // end of onCreate until then.
        mMessages = mRealm.where(RealmMessage.class).equalTo("conversation.id", mConversation.getId()).findAllSortedAsync("timestamp", Sort.ASCENDING);
        // Read once here, so a change to this preference takes effect only when the screen is
        // opened again.
        showRelativeTime = pref.getBoolean("pref_relative_time", false);

        // The only path from stored messages to the adapter. Sending, receiving, receipts and
        // deletions all write to the store and reach the list through this callback.
        mMessages.addChangeListener((messages, changes) -> {
            if (changes == null) {
                // The first time async returns with an null changes object.
                for (int i = 0; i < mMessages.size(); i++) {
                    // The first callback walks the rows oldest first. addToStart places each one
                    // at the newest end, so the last row ends up at the bottom of the list.
                    RealmMessage rm = mMessages.get(i);
                    String body = rm.getBody();
                    // A received closed alert for this conversation is handled by
                    // checkLeaveMessage and ends the whole callback. Rows after it are not added,
                    // and the count check below does not run.
                    if (!rm.isSender() && checkLeaveMessage(body)) {
                        return;
                    }
                    ConversationMessage msg = new ConversationMessage(
                            rm.getId().toString(),
                            rm.isSender() ? getSelf() : getReceiver(),
                            rm.getBody(),
                            rm.getTimestamp()
                    );
                    msg.setShowRelativeTime(showRelativeTime);
                    // The status reads sent only after a delivery receipt has set received on the
                    // row.
                    msg.setStatus(rm.getReceived() ? getString(R.string.sent) : "");
                    // Set up previous and next message author
                    msg = setMessagePrevNextAuthor(i, msg);
                    msg.setSendMessageState(rm.getSendMessageState());
                    messagesAdapter.addToStart(msg, true);
                }
                // For example, 25 stored messages set the count to 25 and log the event at once,
                // unless the conversation was logged before.
                mMessagesCount = mMessages.size();
                if (!loggedToFirebase && mMessagesCount >= 20) {
                    logTwentyMsgToFireBase();
                }

                // A conversation that is already closed gets the leave line and a disabled input
                // after its history.
                if (mConversation.getClosed()) {
                    messagesAdapter.addToStart(new ConversationMessage(
                            SYSTEM_MESSAGE, getSystemAuthor(), getString(R.string.leaved)), true);
                    setMessageInputState(false);
                }
            } else {
                // Called on every update.
                int[] insertions = changes.getInsertions();
                // Insertion indices are positions in the sorted results after the change.
                for (int i = 0; i < insertions.length; i++) {
                    // The row just before a new one now has a different next author, so it is
                    // rebuilt and replaced by id before the new one is added. For example, an
                    // insertion at index 5 re-renders row 4 with row 5's author as its next
                    // author.
                    if (insertions[i] > 0) {
                        RealmMessage rm = mMessages.get(insertions[i] - 1);
                        ConversationMessage msg = new ConversationMessage(
                                rm.getId() + "",
                                rm.isSender() ? getSelf() : getReceiver(),
                                rm.getBody(),
                                rm.getTimestamp()
                        );
                        msg.setShowRelativeTime(showRelativeTime);
                        msg.setStatus(rm.getReceived() ? getString(R.string.sent) : "");
                        // Set up previous and next message author
                        msg = setMessagePrevNextAuthor(insertions[i] - 1, msg);
                        msg.setSendMessageState(rm.getSendMessageState());
                        messagesAdapter.update(msg);
                    }
                    // Same leave check as on the first load. Returning here also skips the changed
                    // and deleted sets of this callback.
                    RealmMessage rm = messages.get(insertions[i]);
                    String body = rm.getBody();
                    if (!rm.isSender() && checkLeaveMessage(body)) {
                        return;
                    }
                    ConversationMessage msg = new ConversationMessage(
                            rm.getId().toString(),
                            rm.isSender() ? getSelf() : getReceiver(),
                            rm.getBody(),
                            rm.getTimestamp()
                    );
                    msg.setShowRelativeTime(showRelativeTime);
                    msg.setStatus(rm.getReceived() ? getString(R.string.sent) : "");
                    // Set up previous and next message author
                    msg = setMessagePrevNextAuthor(insertions[i], msg);
                    msg.setSendMessageState(rm.getSendMessageState());
                    messagesAdapter.addToStart(msg, true);
                    // Each insertion adds one while the event is unlogged. For example, 19 stored
                    // messages plus one new one reach 20, which logs the event and sets
                    // loggedToFirebase, so counting stops.
                    if (!loggedToFirebase) {
                        mMessagesCount ++;
                        if (mMessagesCount >= 20) {
                            logTwentyMsgToFireBase();
                        }
                    }
                    Log.d("messageCount", messagesAdapter.getItemCount() + "");

                }
                // Modified rows are rebuilt and replaced by id. Examples are a receipt setting
                // received, or sent_message setting the stanza id.
                int[] changed = changes.getChanges();
                for (int i = 0; i < changed.length; i++) {
                    RealmMessage rm = messages.get(changed[i]);
                    ConversationMessage msg = new ConversationMessage(
                            rm.getId() + "",
                            rm.isSender() ? getSelf() : getReceiver(),
                            rm.getBody(),
                            rm.getTimestamp()
                    );
                    msg.setShowRelativeTime(showRelativeTime);
                    msg.setStatus(rm.getReceived() ? getString(R.string.sent) : "");
                    msg.setSendMessageState(rm.getSendMessageState());
                    // Set up previous and next message author
                    msg = setMessagePrevNextAuthor(changed[i], msg);
                    messagesAdapter.update(msg);
                }

                // Deletion indices refer to positions before the change.
                int[] deletions = changes.getDeletions();
                // Ends the callback when nothing was deleted.
                if (deletions.length < 1) return;
                // Adapter items are removed by the ids saved in mDeletions by the delete action,
                // because deleted rows can no longer be read from mMessages. The neighbours of
                // each gap are re-rendered first by setNextMessagePrevAuthor.
                int l = mDeletions.size();
                for (int i = 0; i < l; i++) {
                    setNextMessagePrevAuthor(deletions[i]);
                    messagesAdapter.delete(new ConversationMessage(mDeletions.get(i) + "", null, null));
                }
                mDeletions.clear();
            }
        });

        // All invitations, newest first. Only insertions matter here: any update that inserts at
        // least one invitation shows a snackbar leading back to the main screen.
        mInvitations = mRealm.where(Invitation.class).findAllSortedAsync("timestamp", Sort.DESCENDING);
        mInvitations.addChangeListener((invitations, changes) -> {
            if (changes == null) {
                // The first time async returns with an null changes object.
                Log.d(TAG, invitations.size() + "");
            } else {
                // Called on every update.
                int[] insertions = changes.getInsertions();

                if (insertions.length > 0) {
                    showNewInvitationSnackBar();
                }

                int[] deletions = changes.getDeletions();
                for (int i = 0; i < deletions.length; i++) {
                }
            }
        });

        // Subscribers, as decided by isSubscriber from a stored transaction, get neither the
        // banner nor the interstitial.
        if (isSubscriber()) {
            adViewRoot.setVisibility(View.GONE);
        } else {
            adRequest = new AdRequest.Builder().build();
            loadIntAd();
            bottomAdView.loadAd(adRequest);
            adViewRoot.setVisibility(View.VISIBLE);
        }
        // The adapter must exist before the async listener fires and before the system lines below
        // are added to it.
        initializeAdapter();
        messagesList.setOnTouchListener(this);
        // MandiMessageInput
        messageInput = findViewById(R.id.conversation_input);
        messageInput.setMessageInputDelegate(this);
        messageInput.getInputEditText().addTextChangedListener(this);

        // Losing focus on the input hides the soft keyboard.
        messageInput.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if (!hasFocus) hideKeyboard(this);
        });
        // The emoji popup is attached to the activity root. Its shown and dismissed state is
        // mirrored on the input's emoji toggle, and onAddAttachments opens and closes it.
        mEmojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.conversation_activity_root))
                .setOnEmojiPopupShownListener(() -> messageInput.toggleEmoji(true))
                .setOnEmojiPopupDismissListener(() -> messageInput.toggleEmoji(false))
                .build(messageInput.getEmojiEditText());
        // Added synchronously, before the first async callback, which then appends the stored
        // messages after these two lines.
        messagesAdapter.addToStart(new ConversationMessage(SYSTEM_MESSAGE, getSystemAuthor(), getString(R.string.conversation_joined)), true);
        messagesAdapter.addToStart(new ConversationMessage(SYSTEM_MESSAGE, getSystemAuthor(), getString(R.string.conversation_reminder)), true);
        isTyping.setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        // onStart runs right after this and writes through mRealm, so the instance must be open
        // again by then.
        super.onRestart();
        // Reopens the store and reloads the conversation when mRealm.isClosed() reports true or
        // mConversation is no longer valid.
        if (mRealm.isClosed() || !mConversation.isValid()) {
            mRealm = Realm.getDefaultInstance();
            mConversation = mRealm.where(Conversation.class).equalTo("id", mConversationId).findFirst();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both services are bound here. Replies arrive only after each onServiceConnected sends
        // its subscribe message, and BIND_AUTO_CREATE creates a service that is not yet running.
        Intent serviceIntent = new Intent(this, XMPPConnectionService.class);
        serviceIntent.putExtra("activity", "main_activity");
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, MessageQueueService.class), mMessageQueueConnection, Context.BIND_AUTO_CREATE);
        // Marks the screen as started, so disconnects show the connecting alert again.
        this.mActivityStatus = 0;

        // Update conversation unread count
        // Opening the screen resets this conversation's unread count to 0.
        mRealm.executeTransaction(realm -> {
            Conversation conversation = realm.where(Conversation.class).equalTo("id", mConversationId).findFirst();
            if (conversation != null) {
                conversation.setUnread(0);
            }
        });
    }

    /**
     * Picks the opponent's uid: the chosen side's uid, or the invitor's uid when the chosen side
     * is this user. It then sends create_chat with that uid in arg1, -1 in arg2 and the
     * conversation id as obj. The uid is returned even if the send fails. mServiceMessenger must
     * already be set, so call this only after the XMPP service has connected.
     */
    private Integer createChat() {
        Integer jid = mConversation.getChosen().getUid();
        if (jid.equals(mSocketSenderJid)) {
            jid = mConversation.getInvitor().getUid();
        }
        Message newChatMsg = Message.obtain(null, XMPPConnectionService.MessageType.create_chat.getValue(), jid, -1, mConversationId);
        try {
            mServiceMessenger.send(newChatMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return jid;
    }

    /**
     * Recognises a closed-alert body, which is a fixed prefix followed by a conversation id. When
     * the id parses and equals this conversation's id, it adds the leave line, disables input,
     * records in preferences that the leave message was shown, marks the conversation closed and
     * returns true. For example, the prefix plus "42" returns true in conversation 42 and false in
     * conversation 7. A non-numeric suffix is logged and returns false.
     */
    private Boolean checkLeaveMessage(String body) {
        if (body == null) return false;
        if (!body.contains("heymandi26072017_conversation_closed_alert:")) return false;

        try {
            String id = body.replace("heymandi26072017_conversation_closed_alert:", "");
            if (Objects.equals(Integer.parseInt(id), mConversation.getId())) {
                messagesAdapter.addToStart(new ConversationMessage(
                        SYSTEM_MESSAGE, getSystemAuthor(), getString(R.string.leaved)), true);
                setMessageInputState(false);

                SharedPreferences prefs = getSharedPreferences("heymandi", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("conversation_showed_leave_msg", true).apply();

                // Runs as a synchronous write on the main instance, so the closed flag is stored
                // before this method returns.
                mRealm.executeTransaction(realm -> mConversation.setClosed(true));
                return true;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Unable to read conversation id", e);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks the server whether an open conversation was closed elsewhere. A 200 response with a
        // true body has the same effect as a received closed alert.
        FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);
        try {
            // Reading getClosed on a deleted or invalidated object throws IllegalStateException,
            // which skips the server check.
            if (mConversation == null || mConversation.getClosed()) return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        api.checkConversationState(mConversation.getId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Response<Boolean> response) -> {
                    if (response.code() == 200) {
                        // The body is unboxed here, so a 200 response must carry a boolean body.
                        if (response.body()) {
                            mRealm.executeTransaction(realm -> mConversation.setClosed(true));
                            messagesAdapter.addToStart(new ConversationMessage(
                                    SYSTEM_MESSAGE, getSystemAuthor(), getString(R.string.leaved)), true);
                            SharedPreferences prefs = getSharedPreferences("heymandi", Context.MODE_PRIVATE);
                            prefs.edit().putBoolean("conversation_showed_leave_msg", true).apply();
                            setMessageInputState(false);
                        }
                    }
                }, (Throwable error) -> {
                    Log.e(TAG, "Unable to sync conversation state with server", error);
                });

        // Clear local notifications on activity focus
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the two bindService calls in onStart, so each start and stop binds and
        // unbinds once.
        unbindService(mConnection);
        unbindService(mMessageQueueConnection);
        // Status 1 keeps the disconnected branch from showing the connecting alert while the
        // screen is hidden.
        this.mActivityStatus = 1;
        messagesAdapter.unselectAllItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before the store is closed, because results of a closed instance
        // can no longer be used.
        mMessages.removeAllChangeListeners();
        mInvitations.removeAllChangeListeners();
        if (mRealm != null && !mRealm.isClosed()) mRealm.close();

        // Recycle the AdView
        adViewRoot.removeAllViews();
        bottomAdView.setAdListener(null);
        bottomAdView.destroy();
        mInterstitialAd = null;
        System.gc();
    }

    /* Setup selection mode interface actions */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // With messages selected, back only clears the selection and shows the flag and leave
        // items again. With no selection, it finishes the screen with a slide animation.
        if (selectionCount == 0) {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        } else {
            messagesAdapter.unselectAllItems();
            menu.findItem(R.id.action_flag).setVisible(true);
            menu.findItem(R.id.action_leave).setVisible(true);
        }
    }

    /* *
     * Message input handlers
     */
    @Override
    public boolean onSubmit(CharSequence sequence) {
        // Stores the outgoing message before sending. The change listener then adds it to the list
        // from the store, and sent_message later updates the same row.
        mRealm.executeTransaction(realm -> {
            RealmMessage rm = RealmMessage.create(realm, mSocketSenderJid, sequence.toString().trim());
            // The new Smack message is used only to obtain a generated stanza id for the stored
            // row.
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
            rm.setXmpp(message.getStanzaId());
            rm.setConversation(mConversation);
            rm.setReceiver(mReceiver);
            RealmMessage msg = realm.copyToRealm(rm);
            // arg1 is the id of the row returned by realm.copyToRealm(rm). sent_message later finds the row
            // by this id, and arg2 carries the conversation id.
            Message sendMessage = Message.obtain(null, XMPPConnectionService.MessageType.send_message.getValue(), msg.getId(), mConversation.getId(), sequence.toString().trim());
            try {
                mServiceMessenger.send(sendMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Any selection is cleared after sending so the menu returns to its normal items.
            messagesAdapter.unselectAllItems();
        });
        return true;
    }

    /**
     * Handles replies from the queue service on the thread that created the activity.
     */
    private class MessageQueueHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Resolves msg.what to its MessageQueueAction. single() expects exactly one action
            // with that value.
            MessageQueueService.MessageQueueAction type = com.annimon.stream.Stream
                    .of(MessageQueueService.MessageQueueAction.values())
                    .filter(t -> t.getValue() == msg.what)
                    .single();

            switch (type) {
                case resendMessage:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Packs the stored row's stanza id, row id, body, receiver and conversation id into a
     * PendingMessage and hands it to the queue service as a resendMessage action. A null row is
     * ignored, and mMessageQueueMessenger must already be connected.
     */
    public void resendMessage(RealmMessage realmMessage) {
        if (realmMessage == null)
            return;

        PendingMessage pendingMessage = new PendingMessage(
                realmMessage.getXmpp(),
                realmMessage.getId().toString(),
                realmMessage.getBody(),
                realmMessage.getReceiver(),
                realmMessage.getConversation().getId().toString()
        );

        Message resendMessageTask = Message.obtain(null, MessageQueueService.MessageQueueAction.resendMessage.getValue(), pendingMessage);
        try {
            mMessageQueueMessenger.send(resendMessageTask);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddAttachments() {
        // The input's attachment callback opens or closes the emoji popup.
        mEmojiPopup.toggle();
    }


    /**
     * Text watch handlers and verification
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Throttles typing notifications. A keystroke with no pending timer sends composing, and every
     * keystroke replaces the pending timer. After 3 seconds without a change, active is sent and
     * the timer cleared, so the next keystroke sends composing again. For example, typing
     * continuously for 10 seconds sends one composing and, 3 seconds after the last key, one
     * active.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mTypingDisposable != null) {
            mTypingDisposable.dispose();
            mTypingDisposable = null;
        } else {
            Message activeChatState = Message.obtain(null, XMPPConnectionService.MessageType.send_chat_state.getValue(), ChatState.composing);
            // Before the XMPP service connects nothing is sent and no timer is started.
            if (mServiceMessenger == null)
                return;

            try {
                mServiceMessenger.send(activeChatState);
            } catch (RemoteException e) {
                Log.e(TAG, "Error while trying to send active state", e);
                return;
            }
        }
        // Because of observeOn, the completion that sends active runs on an io thread.
        mTypingDisposable = Observable.timer(3, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe((Long tick) -> {
                }, (Throwable error) -> {
                    Log.e(TAG, "Error while trying to send active state", error);
                }, () -> {
                    Message activeChatState = Message.obtain(null, XMPPConnectionService.MessageType.send_chat_state.getValue(), ChatState.active);
                    mServiceMessenger.send(activeChatState);
                    mTypingDisposable = null;
                });
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Only receive_invite headlines are handled. Invites are written to the store through
     * RealmUtils, and the invitation listener in onCreate shows the snackbar.
     */
    private void onReceiveRemoteNotification(ServerMessage serverMessage) {
        Log.d(TAG, "onReceiveRemoteNotification(): " + serverMessage.getMessage().getType());
        if (serverMessage.getMessage().getType() != HeadlineMessage.Type.receive_invite)
            return;

        RealmUtils.createInvitationToRealm(serverMessage);
    }

    @Override
    public boolean hasContentFor(ConversationMessage message, byte type) {
        // Tells the adapter which holder to use: a message gets the system holder when its author
        // id is SYSTEM_MESSAGE. Any other content type id answers false.
        switch (type) {
            case CONTENT_TYPE_SYSTEM:
                return message.getUser().getId().equals(SYSTEM_MESSAGE);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Both menus are inflated into one. onSelectionChanged(0) then sets the starting
        // visibility: flag and leave shown, delete and copy hidden.
        getMenuInflater().inflate(R.menu.conversation_menu_selected, menu);
        getMenuInflater().inflate(R.menu.conversation_menu, menu);
        // Each item is expected to have an icon, which is tinted with the primary color in SRC_IN
        // mode.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).getIcon().setColorFilter(UiUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_IN);
        }
        onSelectionChanged(0);
        return true;
    }

    @Override
    public void onSelectionChanged(int count) {
        // Visibility follows the adapter's own selected list rather than count. If count is
        // positive but nothing is actually selected, the selection is cleared. Flag and leave show
        // only when nothing is selected, and delete and copy only when something is.
        int selectedCount = this.messagesAdapter.getSelectedMessages().size();
        if (count > 0 && selectedCount == 0) {
            this.messagesAdapter.unselectAllItems();
        }

        menu.findItem(R.id.action_flag).setVisible(selectedCount == 0);
        menu.findItem(R.id.action_leave).setVisible(selectedCount == 0);

        // Stored for onBackPressed, which decides from it whether back clears a selection or
        // leaves.
        selectionCount = count;
        menu.findItem(R.id.action_delete).setVisible(selectedCount > 0);
        menu.findItem(R.id.action_copy).setVisible(selectedCount > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_copy:
                // Copies the text of the selected messages through getMessageStringFormatter,
                // shows a confirmation alert and restores the flag and leave items.
                final com.stfalcon.chatkit.messages.MessagesListAdapter.Formatter<ConversationMessage> copyStringFormatter = getMessageStringFormatter();
                if (messagesAdapter.getSelectedMessages().size() == 0) {
                    messagesAdapter.unselectAllItems();
                } else {
                    messagesAdapter.copySelectedMessagesText(this, copyStringFormatter, true);
                    DialogUtils.getNormalAlerterContentOnly(this, getString(R.string.copied), R.drawable.ic_content_copy_white_24px).show();
                    menu.findItem(R.id.action_flag).setVisible(true);
                    menu.findItem(R.id.action_leave).setVisible(true);
                }
                break;
            // Rows are deleted in a background transaction by their parsed id, so each selected id
            // must parse as an integer. Each id that is actually deleted is added to mDeletions so
            // the change listener can remove the matching adapter item.
            case R.id.action_delete:
                if (messagesAdapter.getSelectedMessages().size() == 0) {
                    messagesAdapter.unselectAllItems();
                } else {
                    final ArrayList<ConversationMessage> selectedMessages = messagesAdapter.getSelectedMessages();
                    mRealm.executeTransactionAsync(realm -> com.annimon.stream.Stream.of(selectedMessages).forEach(selectedMessage -> {
                        Integer id = Integer.parseInt(selectedMessage.getId());
                        RealmMessage rm = realm.where(RealmMessage.class).equalTo("id", id).findFirst();
                        if (rm != null) {
                            rm.deleteFromRealm();
                            mDeletions.add(selectedMessage.getId());
                        }
                    }));

                    // The selection is cleared at once, before the background transaction
                    // finishes.
                    messagesAdapter.unselectAllItems();
                }
                break;
            case R.id.action_flag:
                // Item 0 opens the ignore dialog and item 1 the flag dialog.
                final CharSequence[] items = {getString(R.string.conversation_ignore), getString(R.string.conversation_flag)};
                new androidx.appcompat.app.AlertDialog.Builder(this).setItems(items, (DialogInterface dialog, int which) -> {
                    switch (which) {
                        case 0:
                            showIgnoreDialog();
                            break;
                        case 1:
                            showFlagDialog();
                            break;
                        default:
                            break;
                    }
                }).show();
                break;
            case R.id.action_leave:
                showLeaveDialog();
                break;
            default:
                break;
        }
        // Returning false lets the framework continue its default handling of the selected item.
        return false;
    }

    @Override
    public void onMessageClick(com.stfalcon.chatkit.commons.models.IMessage message) {

    }

    /* *
     * Communication handlers and channel
     */
    private io.reactivex.disposables.Disposable mTypingDisposable;
    /**
     * Set when the XMPP service connects. createChat, onSubmit, onTextChanged and
     * initialConversationEnvironment send through it.
     */
    private Messenger mServiceMessenger;
    private Messenger mMessageQueueMessenger;
    /**
     * On connection it wraps the binder, resolves the opponent with createChat and subscribes
     * mReceiverMessenger to the five listed message types. The service then replies to this
     * activity through that Messenger.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            mServiceMessenger = new Messenger(service);
            // Subscribe message actions on messenger
            ArrayList<XMPPConnectionService.MessageType> acceptedMessages = new ArrayList<>();
            acceptedMessages.add(XMPPConnectionService.MessageType.receive_chat);
            acceptedMessages.add(XMPPConnectionService.MessageType.receive_chat_state);
            acceptedMessages.add(XMPPConnectionService.MessageType.receive_received);
            acceptedMessages.add(XMPPConnectionService.MessageType.receive_headline);
            acceptedMessages.add(XMPPConnectionService.MessageType.receive_mam);
            XMPPConnectionService.Subscription subscriptionMessage = new XMPPConnectionService.Subscription(acceptedMessages, ConversationActivity.class, mReceiverMessenger);
            // createChat sends through mServiceMessenger, so it must run after the assignment
            // above.
            mReceiver = createChat();
            Message subscribeMessage = Message.obtain(null, XMPPConnectionService.MessageType.subscribe.getValue(), subscriptionMessage);
            // replyTo gives the service the Messenger to answer on, which is the same one named in
            // the subscription.
            subscribeMessage.replyTo = mReceiverMessenger;
            try {
                mServiceMessenger.send(subscribeMessage);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to subscribe message to XMPP service", e);
                return;
            }
            Log.d(TAG, "subscriptionMessage sent");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Handler for queue service replies, created on the thread that constructs the activity and
     * using that thread's looper.
     */
    private Messenger mReceiveMessageQueueMessenger = new Messenger(new MessageQueueHandler());

    /**
     * On connection it wraps the binder and subscribes mReceiveMessageQueueMessenger for replies
     * from the queue service.
     */
    private ServiceConnection mMessageQueueConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMessageQueueMessenger = new Messenger(service);
            MessageQueueService.Subscription subscription = new MessageQueueService.Subscription(ConversationActivity.class, mReceiveMessageQueueMessenger);
            Message subscribeMessage = Message.obtain(null, MessageQueueService.MessageQueueAction.subscribe.getValue(), subscription);
            subscribeMessage.replyTo = mReceiveMessageQueueMessenger;

            try {
                mMessageQueueMessenger.send(subscribeMessage);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to subscribe message to XMPP service", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the queue service connection is lost.
            mMessageQueueMessenger = null;
        }
    };

    /**
     * Messenger handed to the XMPP service in the subscription. Its handler receives every reply
     * on the thread that created the activity.
     */
    private final Messenger mReceiverMessenger = new Messenger(new ConversationActivityMessengerHandler());

    /**
     * Dispatches each reply from the XMPP service by the MessageType resolved from msg.what. Most
     * branches write to mRealm on its own thread and let the change listener turn those writes
     * into list updates.
     */
    class ConversationActivityMessengerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final XMPPConnectionService.MessageType type = com.annimon.stream.Stream
                    .of(XMPPConnectionService.MessageType.values())
                    .filter(t -> t.getValue() == msg.what)
                    .single();
            String archiveConversationId;
            switch (type) {
                case receive_chat:
                    // Received new message
                    MessageData data = (MessageData) msg.obj;

                    // Every message meant for this user is checked for a closed alert, whichever
                    // conversation it belongs to. checkLeaveMessage ignores ids other than this
                    // conversation's. The opponent's own messages are stored below, and the change
                    // listener checks them.
                    if (data.isValidToReceiver(mSocketSenderJid) && !data.isValidToReceiver(mReceiver, mSocketSenderJid)) {
                        checkLeaveMessage(data.getMessage().getBody());
                    }

                    // Messages from this conversation's opponent are stored against mConversation.
                    // They are deduplicated by stanza id, so a message already stored, for example
                    // from the archive, is not inserted twice.
                    if (data.isValidToReceiver(mReceiver, mSocketSenderJid)) {
                        // If the message comes from the opponent of this conversation
                        final RealmMessage rm = new RealmMessage();
                        rm.load(mRealm, data);
                        rm.setConversation(mConversation);
                        mRealm.executeTransaction(realm -> {
                            RealmMessage oldMessage = realm.where(RealmMessage.class).equalTo("xmpp", rm.getXmpp()).findFirst();
                            if (oldMessage == null) {
                                realm.insert(rm);
                            }
                        });
                        // Any selection is cleared so the menu returns to its normal items.
                        messagesAdapter.unselectAllItems();
                    } else {
                        // Other messages are filed under the conversation named by the thread
                        // value. When that value is not a number, they go to the first
                        // conversation that has the sender as invitor or chosen side.
                        String conversationId = data.getMessage().getThread();
                        int cid = 0;
                        try {
                            cid = Integer.parseInt(conversationId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            conversationId = null;
                        }

                        Conversation conversation;
                        if (conversationId != null) {
                            conversation = mRealm.where(Conversation.class).equalTo("id", cid).findFirst();
                        } else {
                            conversation = mRealm.where(Conversation.class)
                                    .equalTo("invitor.uid", data.getFrom())
                                    .or()
                                    .equalTo("chosen.uid", data.getFrom())
                                    .findFirst();
                        }

                        // Messages for conversations that are not stored locally are dropped.
                        if (conversation == null)
                            return;

                        final RealmMessage rm = new RealmMessage();
                        rm.load(mRealm, data);
                        rm.setConversation(conversation);

                        mRealm.executeTransaction(realm -> {
                            RealmMessage oldMessage = realm.where(RealmMessage.class).equalTo("xmpp", rm.getXmpp()).findFirst();
                            if (oldMessage == null) {
                                // The other conversation's unread count grows by one only for a
                                // stanza id that is not yet stored. The snackbar below is shown
                                // either way.
                                conversation.setUnread(conversation.getUnread() + 1);
                                realm.insert(rm);
                            }
                        });

                        showNewMessageSnackBar(conversation.getId());
                    }
                    break;
                case receive_mam:
                    final MessageData messageArchive = (MessageData) msg.obj;
                    // Archive messages are dropped unless they are meant for this user and
                    // mRealm.isClosed() reports false.
                    if (!messageArchive.isValidToReceiver(mSocketSenderJid))
                        return;

                    if (mRealm == null || mRealm.isClosed())
                        return;

                    // Archive messages from the opponent are filed by thread id or sender, the
                    // same way as receive_chat, and the handler returns right after.
                    if (messageArchive.isValidToReceiver(mReceiver, mSocketSenderJid)) {
                        archiveConversationId = messageArchive.getMessage().getThread();
                        int cid = 0;
                        try {
                            cid = Integer.parseInt(archiveConversationId);
                        } catch (NumberFormatException e) {
                            archiveConversationId = null;
                        }
                        Conversation conversation;
                        if (archiveConversationId != null) {
                            conversation = mRealm.where(Conversation.class).equalTo("id", cid).findFirst();
                        } else {
                            conversation = mRealm.where(Conversation.class)
                                    .equalTo("invitor.uid", messageArchive.getFrom())
                                    .or()
                                    .equalTo("chosen.uid", messageArchive.getFrom())
                                    .findFirst();
                        }

                        if (conversation == null)
                            return;

                        final RealmMessage rm = new RealmMessage();
                        rm.load(mRealm, messageArchive);
                        rm.setConversation(conversation);
                        mRealm.executeTransaction(realm -> {
                            RealmMessage oldMessage = realm.where(RealmMessage.class).equalTo("xmpp", rm.getXmpp()).findFirst();
                            if (oldMessage == null) {
                                // insertOrUpdate replaces by primary key, and the stanza-id lookup
                                // above already skips known messages.
                                realm.insertOrUpdate(rm);
                            }
                        });
                        return;
                    }

                    // Remaining archive messages that are meant for this user are filed under this
                    // conversation.
                    final RealmMessage rm = new RealmMessage();
                    rm.load(mRealm, messageArchive);
                    rm.setConversation(mConversation);
                    mRealm.executeTransaction(realm -> {
                        RealmMessage oldMessage = realm.where(RealmMessage.class).equalTo("xmpp", rm.getXmpp()).findFirst();
                        if (oldMessage == null) {
                            realm.insertOrUpdate(rm);
                        }
                    });
                    break;
                case sent_message:
                    // arg1 is the row id passed by onSubmit, and obj is the stanza id reported by
                    // the service.
                    final Integer generatedId = msg.arg1;
                    final String xmpp = (String) msg.obj;
                    // The row takes the reported stanza id. If its receipt arrived early and is
                    // waiting in mPendingReceived, the row is marked received at once. For
                    // example, when a receipt for "abc" arrives first, receive_received finds no
                    // row with xmpp "abc" and queues it; sent_message then sets xmpp "abc" and
                    // received true.
                    mRealm.executeTransactionAsync(
                            realm -> {
                                final RealmMessage sentMessage = realm.where(RealmMessage.class).equalTo("id", generatedId).findFirst();
                                if (sentMessage == null)
                                    return;

                                sentMessage.setXmpp(xmpp);
                                if (mPendingReceived.contains(xmpp)) {
                                    sentMessage.setReceived(true);
                                    mPendingReceived.remove(xmpp);
                                }
                            },
                            () -> Log.d(TAG, "Message sent, XMPP: " + xmpp)
                    );
                    break;
                // Sent after subscribing. A connected state sets up the chat and archive and stops
                // here.
                case initial_connection_state:
                    XMPPClient.ConnectionState state = (XMPPClient.ConnectionState) msg.obj;
                    if (state == XMPPClient.ConnectionState.connected) {
                        initialConversationEnvironment();
                        break;
                    }
                    // Any other initial state is handled as a connection state change
                case connection_state_changed:
                    final XMPPClient.ConnectionState connectionState = (XMPPClient.ConnectionState) msg.obj;
                    switch (connectionState) {
                        // Sending is disabled as soon as the connection drops.
                        case disconnected:
                            ConversationActivity.this.messageInput.setShouldSendBtnEnable(false);
                            if (mIsFirstTimeDisconnected) {
                                mIsFirstTimeDisconnected = false;
                            } else if (mActivityStatus != 1) {
                                if (mAlert == null || !mAlert.isShown()) {
                                    mAlert = DialogUtils.getLoadingAlerter(ConversationActivity.this, getString(R.string.connecting)).show();
                                }
                            }
                            break;
                        case connected:
                            // When mRealm.isClosed() reports true, the screen is left instead of being
                            // rebuilt. Otherwise sending is re-enabled and the archive is fetched
                            // again.
                            if (mRealm == null || mRealm.isClosed()) {
                                onBackPressed();
                                break;
                            } else {
                                ConversationActivity.this.messageInput.setShouldSendBtnEnable(true);
                                initialConversationEnvironment();
                                if (mAlert != null && mAlert.isShown()) {
                                    mAlert.hide();
                                }
                            }
                            break;
                        // Shows the connecting alert even while the screen is stopped, unlike the
                        // disconnected branch.
                        case connecting:
                            if (mAlert == null || !mAlert.isShown()) {
                                mAlert = DialogUtils.getLoadingAlerter(ConversationActivity.this, getString(R.string.connecting)).show();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case receive_received:
                    // Receipts are ignored once the main store has been closed.
                    if (mRealm == null || mRealm.isClosed()) {
                        return;
                    }

                    final ReceiveReceived receipt = (ReceiveReceived) msg.obj;
                    // Runs off the main thread on threadPoolExecutor, so it uses its own realm
                    // from Realm.getDefaultInstance() and closes it at the end of the task.
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Realm realm = Realm.getDefaultInstance();
                            realm.executeTransaction(transactionRealm -> {
                                RealmMessage sentMessage = transactionRealm.where(RealmMessage.class).equalTo("xmpp", receipt.getXmpp()).findFirst();

                                // A receipt for a stanza id that is not yet stored is kept in
                                // mPendingReceived, where sent_message applies it.
                                if (sentMessage != null) {
                                    sentMessage.setReceived(true);
                                } else {
                                    mPendingReceived.add(receipt.getXmpp());
                                }
                            });
                            realm.close();
                        }
                    });
                    break;
                case receive_headline:
                    final ServerMessage serverMessage = (ServerMessage) msg.obj;
                    // Headlines are passed on, and only invitations are acted on.
                    onReceiveRemoteNotification(serverMessage);
                    break;
                case receive_chat_state:
                    final ReceiveChatState event = (ReceiveChatState) msg.obj;
                    boolean isReceiver;
                    try {
                        // event.getFrom() must parse as an integer equal to mReceiver. A parse
                        // failure counts as not coming from the receiver, and the event is
                        // ignored.
                        isReceiver = Objects.equals(Integer.valueOf(event.getFrom()), mReceiver);
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "Error while verifying receiver", e);
                        isReceiver = false;
                    }

                    if (!isReceiver)
                        return;


                    final ChatState chatState = event.getChatState();
                    switch (chatState) {
                        case composing:
                            // Shows the typing label and starts a countdown of four 1-second
                            // ticks, mapped to 4, 3, 2, 1 by 4 - t. When the ticks finish, the
                            // label hides unless an active state has already hidden it. takeUntil
                            // ends the stream at the first tick after isComposing turns false.
                            // Repeated composing events each start their own countdown, and the
                            // first to finish hides the label.
                            isTyping.setVisibility(View.VISIBLE);
                            isComposing = true;
                            Observable.interval(1, TimeUnit.SECONDS)
                                    .take(4)
                                    .takeUntil((Long t) -> !isComposing)
                                    .map((Long t) -> 4 - t.intValue())
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe((Integer time) -> {
                                    }, (Throwable error) -> {
                                        isComposing = false;
                                    }, () -> {
                                        if (isTyping.getVisibility() == View.VISIBLE) {
                                            isComposing = false;
                                            isTyping.setVisibility(View.GONE);
                                        }
                                    });
                            break;
                        case active:
                            // An active state hides the label at once and makes any running
                            // countdown end at its next tick.
                            isComposing = false;
                            if (isTyping.getVisibility() == View.VISIBLE)
                                isTyping.setVisibility(View.GONE);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs whenever the XMPP connection is established. It recreates the chat, asks the service
     * for archived messages from a start date and re-enables input for open conversations. The
     * start is 5 minutes before the newest received message, or 5 minutes before the
     * conversation's timestamp when every stored message is this user's, or the conversation
     * timestamp itself when nothing is stored. For example, a last received message at 10:30 gives
     * 10:25.
     */
    private void initialConversationEnvironment() {
        // Update conversation creator
        mReceiver = createChat();
        // Setup archive of current conversation
        Date archiveStartDate;

        if (mMessages != null && mMessages.size() > 0) {
            Date lastMessageDate;
            try {
                // findLast().get() throws NoSuchElementException when no stored message came from
                // the opponent, and that selects the fallback below.
                RealmMessage realmMessage = com.annimon.stream.Stream.of(mMessages).filter(rm -> !rm.isSender()).findLast().get();
                lastMessageDate = new DateTime(realmMessage.getTimestamp()).minusMinutes(5).toDate();
            } catch (NoSuchElementException ex) {
                lastMessageDate = new DateTime(mConversation.getTimestamp()).minusMinutes(5).toDate();
            }
            archiveStartDate = new DateTime(lastMessageDate).toLocalDateTime().toDate();
        } else if (mConversation != null) {
            archiveStartDate = new DateTime(mConversation.getTimestamp()).toLocalDateTime().toDate();
        } else {
            archiveStartDate = DateTime.now().toLocalDateTime().toDate();
        }

        // Same opponent choice as createChat. mReceiver also names the peer in the archive request
        // below.
        if (mConversation.getChosen().getUid().equals(mSocketSenderJid)) {
            mReceiver = mConversation.getInvitor().getUid();
        }

        // The bundle carries the start date and the opponent uid as a string.
        ArchiveBundle bundle = new ArchiveBundle(archiveStartDate, mReceiver + "");
        final Message archiveTask = Message.obtain(null, XMPPConnectionService.MessageType.get_archive.getValue(), bundle);
        try {
            mServiceMessenger.send(archiveTask);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A closed conversation keeps its input disabled after a reconnect.
        if (!mConversation.getClosed()) {
            setMessageInputState(true);
        }
    }

    /* *
     * Message list configuration and authors
     */
    private void initializeAdapter() {
        // Setup adapter styles and view holders
        final com.stfalcon.chatkit.messages.MessageHolders holders = new com.stfalcon.chatkit.messages.MessageHolders()
                .setOutcomingTextConfig(ConversationOutcomingTextMessageViewHolder.class, R.layout.conversation_outcoming_text_message)
                .setIncomingTextConfig(ConversationIncomingTextMessageViewHolder.class, R.layout.conversation_incoming_text_message)
                .registerContentType(CONTENT_TYPE_SYSTEM, ConversationSystemTextMessageViewHolder.class,
                        R.layout.conversation_system_text_message, ConversationSystemTextMessageViewHolder.class, R.layout.conversation_system_text_message, this);
        // System lines use CONTENT_TYPE_SYSTEM with the same holder and layout for both
        // directions, selected through hasContentFor on this activity. The sender id "0" matches
        // getSelf().
        messagesAdapter = new ConversationAdapter<>(this.senderId, holders, null, this);
        // Selection mode reports every change in selection to onSelectionChanged.
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setOnMessageClickListener(this);
        messagesAdapter.setDateHeadersFormatter(this);

        // The list is given the adapter only after selection, click and date-header callbacks are
        // wired.
        messagesList.setAdapter(messagesAdapter);
    }

    /**
     * Returning false leaves every touch on the list to the list's own handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Each call returns a new author. Its id "0" equals senderId, which makes the adapter draw
     * these messages as outgoing.
     */
    private ConversationAuthor getSelf() {
        return new ConversationAuthor("0", "self", false);
    }

    /**
     * The id "1" differs from senderId, so the opponent's messages are drawn as incoming.
     */
    private ConversationAuthor getReceiver() {
        return new ConversationAuthor("1", "opponent", false);
    }

    /**
     * Its id SYSTEM_MESSAGE is the value hasContentFor checks for.
     */
    ConversationAuthor getSystemAuthor() {
        return new ConversationAuthor(SYSTEM_MESSAGE, SYSTEM_MESSAGE, false);
    }

    /**
     * Copying uses only the plain text of each selected message.
     */
    private com.stfalcon.chatkit.messages.MessagesListAdapter.Formatter<ConversationMessage> getMessageStringFormatter() {
        return (ConversationMessage message) -> message.getText();
    }

    /* *
     * Conversation main functions: Leave, Ignore and Flag
     */
    private void showLeaveDialog() {
        // On confirm, an already closed conversation is left through leaveConversation, and an
        // open one is closed through closeConversation with its id. Either success runs exit(),
        // which deletes the local data. A failure shows an error alert and keeps the screen open.
        this.createMessageDialog(getString(R.string.leave_dialog_title), getString(R.string.leave_dialog_content))
                .positiveButton(R.string.btn_leave, null, (dialog) -> {
                    dialog.dismiss();
                    FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);
                    if (mConversation.getClosed()) {
                        api
                                .leaveConversation()
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe( response -> {
                                            exit();
                                        }, error -> {
                                            DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.error)).show();
                                            Log.d("Retrofit", String.format(
                                                    "Error, RealmMessage: %s", error
                                            ));
                                        }
                                );
                    } else {
                        api
                                .closeConversation(new CloseConversation(mConversation.getId()))
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe( response -> {
                                            exit();
                                        }, error -> {
                                            DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.error)).show();
                                            Log.d("Retrofit", String.format(
                                                    "Error, RealmMessage: %s", error
                                            ));
                                        }
                                );
                    }
                    return null;
                })
                .negativeButton(R.string.btn_cancel, null, null)
                .show();
    }

    /**
     * Removes the leave flag and the saved conversation from preferences. If the 20-message event
     * was logged, it also drops this conversation from the count map. It then deletes the
     * conversation's stored messages and the conversation itself, and finishes.
     */
    private void exit() {
        SharedPreferences.Editor editor = getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit();
        editor.remove("conversation_showed_leave_msg");
        editor.remove("conversation");

        if (this.loggedToFirebase) {
            String countMapJson = pref.getString("conversation_count_map", null);

            if (countMapJson != null) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                HashMap<String, Boolean> countMap = gson.fromJson(countMapJson, new com.google.gson.reflect.TypeToken<HashMap<String, Boolean>>(){}.getType());
                countMap.remove(mConversationId.toString());
                editor.putString("conversation_count_map", gson.toJson(countMap));
            }
        }

        mRealm.executeTransaction(realm -> {
            // mMessages holds exactly this conversation's messages, so they are removed in the
            // same transaction as the conversation row.
            mMessages.deleteAllFromRealm();
            mConversation.deleteFromRealm();
        });
        // Preference edits are applied only after the store transaction has finished.
        editor.apply();
        mConversation = null;
        finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showIgnoreDialog() {
        // The ignored target is the opponent's cid: the chosen side's, or the invitor's when this
        // user is the chosen side. Only code 200 counts as success; other codes and errors show
        // the failure alert. The conversation itself stays open, and the success alert reminds the
        // user to leave.
        new com.afollestad.materialdialogs.MaterialDialog(this)
                .title(R.string.ignore_confirmation_title, getString(R.string.ignore_confirmation_title))
                .message(R.string.ignore_confirmation_content, getString(R.string.ignore_confirmation_content), false, 1f)
                .positiveButton(R.string.btn_ignore, getString(R.string.btn_ignore), (com.afollestad.materialdialogs.MaterialDialog dialog) -> {
                    Integer cid = mConversation.getChosen().getCid();
                    if (mConversation.getChosen().getUid().equals(mSocketSenderJid)) {
                        cid = mConversation.getInvitor().getCid();
                    }

                    FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);
                    api
                            .addCandidateToIgnoreList(new IgnoreTarget(cid, false, new ArrayList<>()))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                if (response.code() != 200) {
                                    DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.ignore_failed)).show();
                                } else {
                                    DialogUtils.getSuccessAlerter(this, getString(R.string.ignored), getString(R.string.ignored_remind_to_leave)).show();
                                }
                            }, error -> {
                                error.printStackTrace();
                                DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.ignore_failed)).show();
                            });

                    return null;
                })
                .negativeButton(R.string.btn_cancel, getString(R.string.btn_cancel), (com.afollestad.materialdialogs.MaterialDialog dialog) -> {
                    dialog.dismiss();
                    return null;
                })
                .show();
    }

    private void showFlagDialog() {
        // First of two flag steps. This dialog lists categories fetched from the server as radio
        // buttons, and its flag button opens openFlagRemarks with the checked category. The dialog
        // is shown before the fetch finishes, and the loading bar hides once a 200 response
        // arrives.
        FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.flag_popup_cat, null);
        final RadioGroup radioGroup = view.findViewById(R.id.flag_radio_group);
        // Checking a button stores its id, which the loop below sets to the category id.
        radioGroup.setOnCheckedChangeListener((RadioGroup radioGroup1, int id) -> {
            selectedFlagCat = id;
        });
        final MaterialProgressBar loading = view.findViewById(R.id.flag_loading);
        builder.setTitle(R.string.flag_dialog_title)
                .setMessage(R.string.flag_dialog_content)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_cancel, (DialogInterface dialog, int which) -> {

                });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        View bg = inflater.inflate(R.layout.custom_dialog_bg, null);
        dialog.getWindow().setBackgroundDrawable(bg.getBackground());
        // Default dialog buttons dismiss on click, so the category dialog closes here. The remarks
        // dialog's back button shows it again with a reverse animation.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_flag), (d, which) -> {
            openFlagRemarks(selectedFlagCat, dialog, api);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), (d, which) -> {
            dialog.dismiss();
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.FirstFlagDialogCategoryOpen;
        dialog.show();

        api.getFlagCategory().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response == null)
                        return;

                    if (response.code() == 200) {
                        List<FlagCategory> flagCategories = response.body();
                        loading.setVisibility(View.GONE);
                        // Sorting by negative id puts higher ids first. For example, ids 1, 2 and
                        // 3 are added as 3, 2, 1; the button for 3 is checked and selectedFlagCat
                        // becomes 3.
                        List<FlagCategory> sortedCategoriesList = com.annimon.stream.Stream.of(flagCategories).sortBy(flagCategory -> -flagCategory.getId()).toList();
                        for (int i = 0; i < sortedCategoriesList.size() ;i++) {
                            final RadioButton rb = new RadioButton(this);
                            rb.setText(sortedCategoriesList.get(i).getTcName());
                            rb.setId(sortedCategoriesList.get(i).getId());
                            rb.setTextColor(UiUtils.getColorDarkGrey(this));
                            radioGroup.addView(rb);

                            if (i == 0) {
                                rb.setChecked(true);
                            }
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                });
    }

    /**
     * Second flag step: a multi-line field for remarks. A click with blank text does nothing and
     * leaves the dialog open. Otherwise it logs an analytics event and sends the opponent's cid,
     * the category and the remarks. The dialog closes only on a 200 response.
     */
    private void openFlagRemarks(Integer categoryId, androidx.appcompat.app.AlertDialog lastDialog, FetchAPI api) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 20dp to pixels with rounding. For example, density 2.75 gives 20 × 2.75 + 0.5 =
        // 55.5, which is truncated to 55.
        int dipValue = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
        params.setMargins(dipValue, dipValue, dipValue, dipValue);
        final EditText desc = new EditText(this);
        desc.setLayoutParams(params);
        desc.setGravity(Gravity.TOP | Gravity.LEFT);
        desc.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        layout.addView(desc, params);
        builder.setTitle(R.string.flag_dialog_title)
                .setMessage(R.string.flag_dialog_content)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_flag, (DialogInterface dialog, int which) -> {
                })
                .setNegativeButton(R.string.btn_back_step, (DialogInterface dialog, int which) -> {
                    lastDialog.getWindow().getAttributes().windowAnimations = R.style.FirstFlagDialogCategoryBackTo;
                    lastDialog.show();
                });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.FlagDialogThemeRemarks;
        View bg = getLayoutInflater().inflate(R.layout.custom_dialog_bg, null);
        dialog.getWindow().setBackgroundDrawable(bg.getBackground());
        dialog.show();

        // Set after show(), because the button exists only once the dialog is shown. Replacing its
        // listener also stops the default dismiss, so a failed flag keeps the remarks open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((View view) -> {
            if (desc.getText().toString().trim().length() == 0)
                return;

            mFirebaseAnalytics.logEvent("mandi_search_flag", new Bundle());
            Integer cid = mConversation.getChosen().getCid();
            if (mConversation.getChosen().getUid().equals(mSocketSenderJid)) {
                cid = mConversation.getInvitor().getCid();
            }
            FlagSuspect suspect = new FlagSuspect(cid, false, null, categoryId, desc.getText().toString());
            api.flag(suspect)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe( response -> {
                        if (response.code() == 200) {
                            DialogUtils.getSuccessAlerterContentOnly(this, getString(R.string.flag_success)).show();
                            dialog.dismiss();
                            messageInput.getEmojiEditText().requestFocus();
                        } else {
                            Log.d("Retrofit", String.format(
                                    "Error, Message: %s", response.message()
                            ));
                            DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.flag_failed)).show();
                        }
                    }, error -> {
                        Log.d("Retrofit", String.format(
                                "Error, Message: %s", error.getMessage()
                        ));
                        DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.flag_failed)).show();
                    });
        });
    }

    /* *
     * Miscellaneous functions
     */
    private com.afollestad.materialdialogs.MaterialDialog createMessageDialog(String title, String content) {
        // Title and message are passed as strings with null resource ids.
        return new com.afollestad.materialdialogs.MaterialDialog(this)
                .title(null, title)
                .message(null, content, false, 1f);
    }

    /**
     * Hides the soft keyboard using the decor view's window token. It does nothing for a null
     * activity, window or decor view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While an EditText outside a web view has focus, a tap above the focused field's top
        // hides the keyboard. Every event still goes on to the default dispatch.
        View v = getCurrentFocus();

        if (v != null &&
                (v instanceof EditText) &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = ev.getX();
                    startY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float endX = ev.getX();
                    float endY = ev.getY();
                    int scrcoords[] = new int[2];
                    v.getLocationOnScreen(scrcoords);
                    // Maps the raw screen point into the parent coordinates of v. Subtracting v's
                    // screen position makes the point relative to v, and adding v's left and top
                    // shifts it by v's place in its parent. For example, with v at top 800, screen
                    // y 1000 and raw y 900, y = 900 + 800 − 1000 = 700, which is above 800.
                    float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                    float y = ev.getRawY() + v.getTop() - scrcoords[1];
                    // Only taps count; drags beyond the touch slop leave the keyboard open.
                    if (isAClick(startX, endX, startY, endY) && (y < v.getTop())) {
                        hideKeyboard(this);
                    }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStartRecording() {

    }

    @Override
    public void onFinishRecording(boolean canceled) {

    }

    /**
     * A gesture is a tap when neither axis moved more than the system touch slop. For example,
     * with a slop of 24 px, a move of 10 px across and 30 px down is not a tap.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        int scaledTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        return !(differenceX > scaledTouchSlop || differenceY > scaledTouchSlop);
    }

    /**
     * Locks the input when the conversation closes and unlocks it when an open conversation
     * reconnects, covering both the send button and the text field.
     */
    private void setMessageInputState(Boolean state) {
        messageInput.setShouldSendBtnEnable(state);
        messageInput.getInputEditText().setEnabled(state);
    }

    private void showNewInvitationSnackBar() {
        TSnackbar snackbar = SnackBarUtils.getNewInvitationSnackbar(messagesList);
        // The check action puts RESULT_OK with viewpager_position 0 in the result intent and
        // finishes the screen.
        snackbar.setAction(getString(R.string.btn_check), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationActivity.this, MainActivity.class);
                intent.putExtra("viewpager_position", 0);
                ConversationActivity.this.setResult(Activity.RESULT_OK,intent);
                ConversationActivity.this.finish();
                ConversationActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        snackbar.show();
    }

    private void showNewMessageSnackBar(final int convId) {
        TSnackbar snackbar = SnackBarUtils.getNewMessageSnackbar(messagesList);
        // The check action puts RESULT_OPEN_CONVERSATION with the other conversation's id in the
        // result intent and finishes the screen.
        snackbar.setAction(getString(R.string.btn_check), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationActivity.this, MainActivity.class);
                intent.putExtra("target_conversation_id", convId);
                ConversationActivity.this.setResult(MainActivity.RESULT_OPEN_CONVERSATION, intent);
                ConversationActivity.this.finish();
                ConversationActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        snackbar.show();
    }

    private void loadIntAd() {
        // An interstitial is loaded on every open for non-subscribers, but it is shown on load
        // only when a draw made before loading falls below 0.08, so roughly 8 opens in 100 show
        // it.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        boolean show = Math.random() < 0.08;
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mInterstitialAd != null && show) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    /* *
     * Message helpers
     */

    ConversationMessage setMessagePrevNextAuthor(int position, ConversationMessage message) {
        // Position is an index into mMessages. The first message gets no previous author and the
        // last gets no next author, so those fields stay unset. For example, with self, opponent,
        // self, position 1 gets previous self and next self.
        if (position - 1 >= 0) {
            message.setPrevAuthor(mMessages.get(position - 1).isSender() ? getSelf() : getReceiver());
        }
        if (position + 1 < mMessages.size()) {
            message.setNextAuthor(mMessages.get(position + 1).isSender() ? getSelf() : getReceiver());
        }
        return message;
    }

    @Override
    public String format(Date date) {
        // Date headers: today and yesterday get fixed strings, dates within a week get the weekday
        // name, other dates in the current year get the short form, and older dates get the long
        // form from DateUtils.
        if (com.stfalcon.chatkit.utils.DateFormatter.isToday(date)) {
            return getString(R.string.date_header_today);
        } else if (com.stfalcon.chatkit.utils.DateFormatter.isYesterday(date)) {
            return getString(R.string.date_header_yesterday);
        } else {
            if (DateUtils.isWithinOneWeek(date))
                return com.stfalcon.chatkit.utils.DateFormatter.format(date, "EEEE");
            if (com.stfalcon.chatkit.utils.DateFormatter.isCurrentYear(date))
                return DateUtils.formatToShortChineseDate(date);
            return DateUtils.formatToLongChineseDate(date);
        }
    }

    private Boolean isSubscriber() {
        // Reads the latest transaction stored as JSON in preferences. Being a subscriber needs a
        // non-empty object whose is_valid is true, and a missing value parses to null and returns
        // false.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        JsonObject jsonObject = gson.fromJson(pref.getString("latestTransaction", null), JsonObject.class);
        return jsonObject != null && jsonObject.size() > 0 && jsonObject.get("is_valid").getAsBoolean();
    }

    /* *
     * Message logic
     */
    void setNextMessagePrevAuthor(int deletionIndex) {
        // Called before the deleted item is removed from the adapter, but after mMessages dropped
        // it, so the following message is now at deletionIndex. Re-renders the messages on
        // either side of deletionIndex so their author links skip the deleted position.
        int nextIndex = deletionIndex;
        // Rebuilds the message that now sits at deletionIndex, linking its previous author to the
        // message before the gap and its next author to the one after it. For example, deleting
        // index 2 of a, b, c, d leaves a, b, d; d is now at index 2 and gets previous b and no
        // next author.
        if (nextIndex < mMessages.size()) {
            RealmMessage nextMessage = mMessages.get(nextIndex);
            if (nextMessage != null) {
                ConversationMessage msg = new ConversationMessage(
                        nextMessage.getId() + "",
                        nextMessage.isSender() ? getSelf() : getReceiver(),
                        nextMessage.getBody(),
                        nextMessage.getTimestamp()
                );

                int nextNextIndex = nextIndex + 1;
                if (nextNextIndex < mMessages.size()) {
                    msg.setNextAuthor(mMessages.get(nextNextIndex).isSender() ? getSelf() : getReceiver());
                } else {
                    msg.setNextAuthor(null);
                }
                msg.setStatus(nextMessage.getReceived() ? getString(R.string.sent) : "");
                int prevIndex = deletionIndex - 1;
                if (prevIndex >= 0) {
                    msg.setPrevAuthor(mMessages.get(prevIndex).isSender() ? getSelf() : getReceiver());
                } else {
                    msg.setPrevAuthor(null);
                }
                messagesAdapter.update(msg);
            }
        }
        // Then rebuilds the message before the gap so that it points at its new next message. In
        // the same example, b gets previous a and next d.
        int prevIndex = deletionIndex - 1;
        if (prevIndex >= 0 && prevIndex < mMessages.size()) {
            RealmMessage prevMessage = mMessages.get(prevIndex);
            if (prevMessage != null) {
                ConversationMessage msg = new ConversationMessage(
                        prevMessage.getId() + "",
                        prevMessage.isSender() ? getSelf() : getReceiver(),
                        prevMessage.getBody(),
                        prevMessage.getTimestamp()
                );

                if (nextIndex < mMessages.size())
                    msg.setNextAuthor(mMessages.get(nextIndex).isSender() ? getSelf() : getReceiver());
                else
                    msg.setNextAuthor(null);
                msg.setStatus(prevMessage.getReceived() ? getString(R.string.sent) : "");
                // Steps back once more to reach the predecessor of the message before the gap.
                prevIndex -= 1;
                if (prevIndex >= 0)
                    msg.setPrevAuthor(mMessages.get(prevIndex).isSender() ? getSelf() : getReceiver());
                else
                    msg.setPrevAuthor(null);
                messagesAdapter.update(msg);
            }
        }
    }

    void logTwentyMsgToFireBase() {
        // Logs the 20-message event and stores true under this conversation id in the JSON count
        // map in preferences, creating the map when it is absent. For example, no stored map
        // becomes {"12":true} for conversation 12. exit() removes the entry when the conversation
        // is left.
        mFirebaseAnalytics.logEvent("mandi_conv_over_20_msg", new Bundle());
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String countMapJson = pref.getString("conversation_count_map", null);
        HashMap<String, Boolean> countMap = new HashMap<>();
        if (countMapJson != null) {
            countMap = gson.fromJson(countMapJson, new com.google.gson.reflect.TypeToken<HashMap<String, Boolean>>() {
            }.getType());
        }
        countMap.put(this.mConversationId.toString(), true);
        pref.edit().putString(
                "conversation_count_map", gson.toJson(countMap)
        ).apply();
        // From here on, onCreate's listener stops counting for this conversation.
        this.loggedToFirebase = true;
    }
}
