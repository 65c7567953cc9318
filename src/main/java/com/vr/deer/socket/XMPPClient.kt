/*
 * Wraps one Smack TCP XMPP connection for a single user and exposes its traffic as RxJava streams.
 * The constructor sets up authentication and the connection, and connect() opens it. The inner
 * XMPPListener then reacts to connection events: it logs in, sends presence, and registers
 * message, headline, receipt and chat-state listeners that push into PublishSubjects. Callers read
 * those subjects through the get* methods, whose inner subscriptions are also held in a shared
 * CompositeDisposable that connect() and disconnect() clear. Connection state is kept twice, in
 * the connectionState field and in a BehaviorSubject that replays the latest value.
 */
package com.vr.deer.socket

import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.vr.deer.socket.models.MessageData
import com.vr.deer.socket.models.ReceiveChatState
import com.vr.deer.socket.models.ReceiveReceived
import com.vr.deer.socket.models.SmackChatBundle

import io.reactivex.disposables.CompositeDisposable as CompositeDisposable
import io.reactivex.subjects.BehaviorSubject as BehaviorSubject
import io.reactivex.subjects.PublishSubject as PublishSubject
import io.reactivex.Observable as Observable

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.Chat
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.chat2.IncomingChatMessageListener
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.ChatStateListener
import org.jivesoftware.smackx.chatstates.ChatStateManager
import org.jivesoftware.smackx.forward.packet.Forwarded
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.offline.OfflineMessageManager
import org.jivesoftware.smackx.ping.PingManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jxmpp.jid.EntityBareJid
import org.joda.time.DateTime

class XMPPClient(private val user: User, private val ejPassword: String) {
    /**
     * Set when ReconnectionManager schedules a retry, and cleared in the next connected callback.
     */
    var mIsReconnecting = false
    /**
     * Built once in init, which is why the other methods dereference it with !!.
     */
    private var mConnection: XMPPTCPConnection? = null
    /**
     * Fed with stanza ids by the acknowledgement listeners that sendChatMessageStanza registers,
     * and read through getAck().
     */
    private val mAckSubject = PublishSubject.create<String>()
    private var mIncomingChatMessageListener: IncomingChatMessageListener? = null
    /**
     * Both the headline listener and the incoming chat listener emit here, so subscribers get both
     * kinds of message on one stream.
     */
    val mMessageSubject = PublishSubject.create<MessageData>()
    private var mLocalBroadcastManager: LocalBroadcastManager? = null
    val mReceivedSubject = PublishSubject.create<ReceiveReceived>()
    private val mChatStateSubject = PublishSubject.create<ReceiveChatState>()
    private var mReceiptReceivedListener: ReceiptReceivedListener? = null
    private var mHeadlineListener: StanzaListener? = null
    private var mChatStateListener: ChatStateListener? = null
    /**
     * As a BehaviorSubject it hands each new subscriber the last state pushed into it.
     */
    private val mConnectionStateSubject = BehaviorSubject.create<ConnectionState>()
    /**
     * Replaced rather than reused in connect(), because a disposed CompositeDisposable immediately
     * disposes anything added to it later.
     */
    private var mDisposables = CompositeDisposable()
    private var mListeners: ArrayList<IncomingChatMessageListener> = ArrayList()
    enum class ConnectionState {
        connected, connecting, disconnected
    }
    /**
     * Plain mirror of the subject's state; sendState checks this field, not the connection.
     */
    var connectionState: ConnectionState = ConnectionState.disconnected

    init {
        // The XMPP username is the user's uid as text.
        val username = "${user.uid}"
        var config: XMPPTCPConnectionConfiguration? = null
        try {
            // Only the map's values are passed to the blacklist and the keys are ignored. These
            // SASLAuthentication calls are static, so they change mechanism choice for every
            // connection in the process.
            val mechanismNames = SASLAuthentication.getRegisterdSASLMechanisms()
            // Blacklist every mechanism Smack knows about

            mechanismNames.entries.forEach { (k, v) ->
                SASLAuthentication.blacklistSASLMechanism(v)
                Log.d("XMPPClient", "Blacklist: $v") }
            // Register the custom SCRAM mechanism instead
            SASLAuthentication.registerSASLMechanism(CustomScramMechanism())

            // The socket goes to HOST on port 5222, and a fixed XMPP domain is advertised. The
            // host is given both as a resolved address and as a name.
            config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(username, ejPassword)
                    .setHostAddress(InetAddress.getByName(HOST))
                    .setXmppDomain("ejabberd")
                    .setPort(5222)
                    .enableDefaultDebugger()
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setHost(HOST).build()
        } catch (e: XmppStringprepException) {
            // The exception is printed and rethrown, so construction fails and no connection is
            // built.
            e.printStackTrace()
            throw e
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            throw e
        }

        // The static stream management defaults are read when a connection is constructed, so they
        // are set before XMPPTCPConnection is created. disconnect() later turns them off for
        // connections built after that.
        XMPPTCPConnection.setUseStreamManagementDefault(true)
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true)
        // Always mode makes Smack answer receipt requests on incoming messages without further
        // code here.
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always)
        // mConnection is still null when init runs, so this branch always creates the connection.
        if(mConnection == null){
            mConnection = XMPPTCPConnection(config)
        }
        // Turns resumption on for this instance as well as through the static default.
        mConnection!!.setUseStreamManagementResumption(true)

        // The returned manager is not kept; the call attaches the ping manager to this connection.
        PingManager.getInstanceFor(mConnection)

        DeliveryReceiptManager.getInstanceFor(mConnection)
        // Login and all listener setup happen inside this listener's callbacks, not in connect().
        mConnection!!.addConnectionListener(XMPPListener())

    }

    /**
     * Added as a connection listener in init, but as a reconnection listener only from
     * authenticated().
     */
    inner class XMPPListener: ConnectionListener, ReconnectionListener{
        /**
         * Only updates state; automatic reconnection is handled by ReconnectionManager once
         * authenticated() has enabled it.
         */
        override fun connectionClosedOnError(e: Exception) {
            connectionState = ConnectionState.disconnected
            mConnectionStateSubject.onNext(ConnectionState.disconnected)
            Log.d("XMPPClient", "XMPPClient connectionClosedOnError")
        }
        override fun reconnectionFailed(e: Exception?) {
        }
        override fun reconnectingIn(seconds: Int) {
            mIsReconnecting = true
        }

        override fun connected(connection: XMPPConnection) {
            Log.d("XMPPClient", "XMPPClient onConnected")
            mIsReconnecting = false
            // connect() only opens the stream and login runs here; if the connection already
            // reports authenticated, login is skipped.
            if (!connection.isAuthenticated) login()
        }

        /**
         * Runs after every login or stream resumption. Each listener below is therefore removed
         * before its replacement is added; without that, a reconnect would register a second copy
         * and every event would be emitted twice.
         */
        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            Log.d("Did resume stream", resumed.toString())
            val dm = DeliveryReceiptManager
                    .getInstanceFor(mConnection)
            // Makes Smack attach a receipt request to outgoing messages, which is what later
            // triggers the ReceiptReceivedListener.
            dm.autoAddDeliveryReceiptRequests()

            Log.d("XMPPClient", "XMPPClient onAuthenticated")
            goOnline()

            if (mHeadlineListener != null) connection.removeSyncStanzaListener(mHeadlineListener)
            // Headline messages do not pass through ChatManager, so they are caught by a stanza
            // listener filtered to HEADLINE and passed on with a null chat.
            mHeadlineListener = StanzaListener { stanza ->
                val message:Message = stanza as Message
                val bareJid:EntityBareJid = message.from.asEntityJidIfPossible().asEntityBareJid()
                val messageData = MessageData(bareJid, message, null)
                mMessageSubject.onNext(messageData)
            }
            connection.addSyncStanzaListener(mHeadlineListener, MessageTypeFilter.HEADLINE)

            // Add incoming chat listener
            val chatManager = ChatManager.getInstanceFor(mConnection)
            if (mIncomingChatMessageListener != null) chatManager.removeIncomingListener(mIncomingChatMessageListener)

            mIncomingChatMessageListener = object : IncomingChatMessageListener {
                override fun newIncomingMessage(from: EntityBareJid, message: Message, chat: Chat) {
                    // Null when the message has no delay element; otherwise subscribers get the
                    // delay information alongside the message.
                    val delayInformation: DelayInformation? = message.getExtension("delay", "urn:xmpp:delay")
                    val messageData: MessageData = MessageData(from, message, chat, delayInformation)

                    mMessageSubject.onNext(messageData)
                }

            }

            chatManager.addIncomingListener(mIncomingChatMessageListener)

            // Add message receipt listener
            val deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(mConnection)
            if (mReceiptReceivedListener != null)
                deliveryReceiptManager.removeReceiptReceivedListener(mReceiptReceivedListener)

            mReceiptReceivedListener = ReceiptReceivedListener { fromJid, toJid, receiptId, _ ->
                val receiveReceived = ReceiveReceived(fromJid.getLocalpartOrNull().toString(), toJid.getLocalpartOrNull().toString(), receiptId)
                mReceivedSubject.onNext(receiveReceived)
            }
            deliveryReceiptManager.addReceiptReceivedListener(mReceiptReceivedListener)

            var csm: ChatStateManager = ChatStateManager.getInstance(mConnection)
            if (mChatStateListener != null) csm.removeChatStateListener(mChatStateListener)
            mChatStateListener = object: ChatStateListener {
                override fun stateChanged(chat: Chat?, state: ChatState?, message: Message?) {
                    // The partner's local part is used as the key; the thread may be null and is
                    // passed through unchanged.
                    val receiverBareJid:String = chat!!.xmppAddressOfChatPartner.getLocalpartOrNull().toString()
                    val thread:String? = message!!.thread

                    val receiveChatState = ReceiveChatState(receiverBareJid, thread, state)
                    mChatStateSubject.onNext(receiveChatState)
                }
            }
            csm.addChatStateListener(mChatStateListener)

            // Subscribers see connected before the reconnection settings below are applied, and
            // the field is set last.
            mConnectionStateSubject.onNext(ConnectionState.connected)
            // Automatic reconnection is enabled here rather than in init, so retries only start
            // after a first successful login, and then every 5 seconds at a fixed interval.
            val reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
            reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY)
            reconnectionManager.enableAutomaticReconnection()
            reconnectionManager.setFixedDelay(5)
            reconnectionManager.addReconnectionListener(this)
            connectionState = ConnectionState.connected
        }

        override fun connectionClosed() {
            connectionState = ConnectionState.disconnected
            mConnectionStateSubject.onNext(ConnectionState.disconnected)
        }
    }

    fun connect() {

        // An already open stream is shut down at once before connecting again.
        if(mConnection!!.isConnected){
            mConnection!!.instantShutdown()
        }

        connectionState = ConnectionState.connecting
        mConnectionStateSubject.onNext(ConnectionState.connecting)
        try {
            // Ends every subscription handed out by the get* methods, so observers must subscribe
            // again after connect().
            mDisposables.dispose()
            mDisposables = CompositeDisposable()
            // Blocks until the stream is open; on success XMPPListener.connected performs the
            // login.
            mConnection!!.connect()
        }catch (e: Exception){
            e.printStackTrace()
            connectionState = ConnectionState.disconnected
            // Rethrown so the caller sees the failure; only the field, not the subject, is set
            // back to disconnected here.
            throw e
        }
    }

    fun disconnect(){
        if(mConnection != null){
            if(mConnection!!.isConnected){

                // These are process-wide defaults, so connections created afterwards will not use
                // stream management or resumption.
                XMPPTCPConnection.setUseStreamManagementDefault(false)
                XMPPTCPConnection.setUseStreamManagementResumptionDefault(false)

                // The disconnect carries an unavailable presence so contacts see the user go
                // offline; the subject is updated later by connectionClosed.
                val presence = Presence(Presence.Type.unavailable)
                mDisposables.dispose()
                mConnection!!.disconnect(presence)
            }
        }
    }

    /**
     * Returns the raw subject, so holders can also push states into it and receive them without
     * the scheduler switch used by the observable variant.
     */
    fun getConnectionStateSubject(): BehaviorSubject<ConnectionState> {
        return mConnectionStateSubject
    }

    /**
     * Get observable to receive ACK
     */
    fun getAck(): Observable<String> {
        // Each subscriber gets its own subscription to the subject, registered both with the
        // emitter and in mDisposables. It ends when the caller disposes or when connect() or
        // disconnect() clears the composite.
        val observable = Observable.create<String> { emitter ->
            val disposable = mAckSubject.subscribe(
                    { stanzaId ->
                        emitter.onNext(stanzaId)
                    },
                    { throwable -> emitter.onError(throwable) },
                    { emitter.onComplete() })
            mDisposables.add(disposable)
            emitter.setDisposable(disposable)
        }
        // Items are delivered on the io scheduler; subscribeOn only decides which thread runs the
        // subscription to the subject.
        return observable.observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * Get observable to receive connection state changes
     */
    fun getConnectionStateObservable(): Observable<ConnectionState> {
        // Because the source is the BehaviorSubject, a new subscriber first receives the most
        // recent state and then each change.
        val observable = Observable.create<ConnectionState> { emitter ->
            val disposable = mConnectionStateSubject.subscribe(
                    { state ->
                        emitter.onNext(state)
                    },
                    { throwable -> emitter.onError(throwable) },
                    { emitter.onComplete() })
            mDisposables.add(disposable)
            emitter.setDisposable(disposable)
        }
        return observable.observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * Get observable to receive new messages
     */
    fun getNewMessages(): Observable<MessageData> {
        // Headline and chat messages arrive here; messages emitted while nobody is subscribed are
        // lost, because the source is a PublishSubject.
        val observable = Observable.create<MessageData> { emitter ->
            val disposable = mMessageSubject.subscribe(
                    { data ->
                        emitter.onNext(data)
                    },
                    { error ->
                        emitter.onError(error)
                    },
                    {
                        emitter.onComplete()
                    }
            )
            mDisposables.add(disposable)
            emitter.setDisposable(disposable)
        }
        return observable.observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * Get observable to receive message receipts
     */
    fun getReceived(): Observable<ReceiveReceived> {
        // Each item names the sender and receiver by local part together with the receipt id.
        val observable = Observable.create<ReceiveReceived> { emitter ->
            val disposable = mReceivedSubject.subscribe(
                    { receiveReceived ->
                        emitter.onNext(receiveReceived)
                    },
                    { error ->
                        emitter.onError(error)
                    },
                    {
                        emitter.onComplete()
                    }
            )
            mDisposables.add(disposable)
            emitter.setDisposable(disposable)
        }
        return observable.observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * Get observable to receive chat state changes
     */
    fun getChatState(): Observable<ReceiveChatState> {
        // Same wrapping pattern as getNewMessages, over chat-state notifications.
        val observable = Observable.create<ReceiveChatState> { emitter ->
            val disposable = mChatStateSubject.subscribe(
                    { chatState ->
                        emitter.onNext(chatState)
                    },
                    { error ->
                        emitter.onError(error)
                    },
                    {
                        emitter.onComplete()
                    }
            )
            mDisposables.add(disposable)
            emitter.setDisposable(disposable)
        }
        return observable.observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * Create chat session object
     */
    fun createChat(jid: String, thread: String): SmackChatBundle {
        // JidCreate throws XmppStringprepException for an invalid jid string; the thread is only
        // stored in the bundle and is not sent to ChatManager.
        val chat2 = ChatManager.getInstanceFor(mConnection).chatWith(JidCreate.entityBareFrom(jid))
        return SmackChatBundle(chat2, thread)
    }

    /**
     * Login errors are only printed; the result is read from isAuthenticated afterwards, and only
     * failure is published as disconnected.
     */
    private fun login() {
        try {
            mConnection!!.login()
        } catch (e: XMPPException) {
            e.printStackTrace()
        } catch (e: SmackException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (!mConnection!!.isAuthenticated) {
            connectionState = ConnectionState.disconnected
            mConnectionStateSubject.onNext(ConnectionState.disconnected)
        }
    }

    /**
     * A send failure is printed and not reported, so the authenticated callback goes on to
     * register its listeners anyway.
     */
    private fun goOnline() {
        val presence = Presence(Presence.Type.available)
        presence.status = "Online"
        presence.mode = Presence.Mode.available
        try {
            mConnection!!.sendStanza(presence)
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @Throws(InterruptedException::class, SmackException.NoResponseException::class,
            SmackException.NotConnectedException::class, XMPPException.XMPPErrorException::class)
    /**
     * The count is only logged; all stored offline messages are then deleted on the server without
     * being fetched.
     */
    fun queryOfflineMessage() {
        val offlineMessageManager = OfflineMessageManager(mConnection)
        Log.d("Offline Messages", offlineMessageManager.messageCount.toString())

        offlineMessageManager.deleteMessages()
        Log.d("Offline Messages", "Offline message deleted")
    }

    /**
     * The observable is cold, so the message is sent once per subscription and only when
     * subscribed. Only chat-type messages are sent; any other type completes without sending or
     * emitting.
     */
    fun sendMessage(chat: Chat, message: Message): Observable<Message> {
        return Observable.create<Message> { emitter ->
            when (message.type) {
                Message.Type.chat -> try {
                    chat.send(message)
                    emitter.onNext(message)
                    emitter.onComplete()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("XMPP RealmMessage", e.toString())
                    emitter.onError(e)
                }

                else -> {
                    emitter.onComplete()
                }
            }
        }
    }

    /**
     * Send message and publish its stanza id once the server acknowledges it
     */
    @Throws(SmackException.NotConnectedException::class, InterruptedException::class)
    fun sendChatMessageStanza(stanza: Message) {
        try {
            // The listener is added before sending, so an acknowledgement that arrives right after
            // sendStanza is not missed. The two declared exceptions are rethrown, and any others
            // are logged and swallowed.
            mConnection!!.addStanzaIdAcknowledgedListener(stanza.stanzaId, StanzaListener { stanza ->
                mAckSubject.onNext(stanza!!.stanzaId)
            })
            mConnection!!.sendStanza(stanza)
        } catch (e: SmackException.NotConnectedException) {
            throw e
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("XMPP RealmMessage", e.toString())
        }
    }

    /**
     * Returns only the first page, at most 100 forwarded messages from one sender.
     */
    fun getArchive(sender:String, start:Date):List<Forwarded>{

        val mam = MamManager.getInstanceFor(mConnection)
        val senderJid = JidCreate.bareFrom(sender)

        // The window runs from 15 seconds before start to 15 minutes after now. For example, with
        // start at 10:00:00 and now at 10:30:00, it runs from 09:59:45 to 10:45:00.
        val beforeTime = DateTime.now().plusMinutes(15).toLocalDateTime().toDate()
        val sinceTime = DateTime(start.time).minusSeconds(15).toLocalDateTime().toDate()
        try {
            val result = mam.queryArchive(MamManager.MamQueryArgs.Builder()
                    .limitResultsToJid(senderJid)
                    .limitResultsSince(sinceTime)
                    .limitResultsBefore(beforeTime)
                    .setResultPageSize(100)
                    .build()
            )
            return result.page.forwarded
        } catch (e: SmackException.NoResponseException) {
            // A server timeout is logged and yields an empty list; any other exception propagates.
            com.crashlytics.android.Crashlytics.logException(e)
        }
        return ArrayList()
    }

    @Throws(SmackException.NotConnectedException::class)
    fun sendState(state: ChatState, chat2: Chat, thread: String){
        // Relies on XMPPListener having set the field, since the connection itself is not queried.
        if(connectionState != ConnectionState.connected){
            throw SmackException.NotConnectedException()
        }
        CustomeChatStateManager.getInstance(mConnection).sendCurrentState(state, chat2, thread)
    }

    companion object {
        /**
         * Read once when the class loads; when the system property is absent, the given default is
         * used.
         */
        private var HOST = System.getProperty("deer.xmpp.host", "xmpp.server.example")
    }

    /**
     * Formats the number followed by "@" and the fixed domain, for example 42 gives "42@ejabberd";
     * a null argument is formatted as "null".
     */
    private fun generateJID(i: Int?): String{
        return String.format(Locale.ENGLISH,"%d@ejabberd", i)
    }

}
