/*
 * Runs a foreground Android service that keeps one relay WebSocket to a paired computer, carries
 * out the dial and SMS commands it receives, and syncs call history and number notes. Start
 * intents are queued until an asynchronous startup load supplies a snapshot, then each is handled
 * in order and may open a connection. Each connection is identified by a HistoryConnectionToken
 * issued by RelayConnectionOwnership. OkHttp callbacks and background results are posted to the
 * main-looper handler and dropped unless that token, and often the exact socket, is still current.
 * Dial commands that wait on a call permission are tied to their token; their acks go out on the
 * live socket or into an outbox that is flushed after a later Ready. Tearing down a connection
 * cancels its pending calls before the socket fields are cleared under socketLock, and reconnects
 * use a single handler token.
 */
package cn.brisaren.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Foreground service that owns the relay WebSocket. Server messages and callbacks only
 * change service state while their connection token is still current.
 */
class CallRelayService : Service() {
    /**
     * The raw OkHttp socket of the bound connection. It is set and cleared together with
     * relaySocket under socketLock, and sendCurrent compares against it by identity to reject
     * sends aimed at a replaced socket.
     */
    @Volatile private var socket: WebSocket? = null
    private lateinit var store: AndroidTokenStore
    /**
     * Stays null until AndroidStartupCoordinator delivers a Loaded result. While it is null,
     * queued start commands wait and connect() returns early. Later rename and discovery reloads
     * replace it wholesale, and the audio-mode branch replaces it with a copy.
     */
    private var startupSnapshot: AndroidStartupSnapshot? = null
    private val historyRuntime by lazy { HistoryRuntime.process(applicationContext) }
    /**
     * One gate instance is kept for the service's lifetime and passed to every
     * LocalCallbackOrchestrator, so whatever it tracks carries over from one history callback to
     * the next.
     */
    private val localCallbackGate = LocalCallbackGate()
    /**
     * A single client is used for every connection attempt, with a WebSocket ping every
     * WEBSOCKET_PING_INTERVAL_SECONDS. Its dispatcher's executor is shut down in onDestroy.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(WEBSOCKET_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val discovery = LanDiscoveryClient()
    /**
     * Discovery runs in its own scope so it can be cancelled separately; onDestroy cancels both
     * this scope and serviceScope.
     */
    private val discoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every state change that starts on an OkHttp, IO or system callback thread is posted here.
     * This keeps connection fields, pending-call state and notifications on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val ownership = RelayConnectionOwnership()
    private lateinit var messageProjection: RelayMessageProjection
    private var relaySocket: RelayTextSocket? = null
    private val socketLock = Any()
    private var activeConnection: HistoryConnectionToken? = null
    private var callAudioRouteController: CallAudioRouteController? = null
    private var callStateListenerController: CallStateListenerController? = null
    /**
     * Fires when the default network becomes available. If the current session has a history scope
     * and ownership grants an immediate reconnect, the queued reconnect timer is removed first, so
     * the backoff attempt cannot start a second connection after this one.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                val scope = historyScope(startupSnapshot?.session) ?: return@post
                val token = ownership.requestImmediateReconnect(scope.hash) ?: return@post
                handler.removeCallbacksAndMessages(RECONNECT_TOKEN)
                activeConnection = token
                connect(token)
            }
        }
    }
    /**
     * Set only when registration did not throw. onDestroy unregisters only when it is true.
     */
    private var networkCallbackRegistered = false
    private val transitionState = RelayTransitionState()
    private val repairCancellationBoundary = RepairCancellationBoundary()
    private val pendingDirectCall = PendingDirectCallConnectionCoordinator()
    private val deferredDialAcks = ProcessDialAckOutbox
    /**
     * Maps a command id to the token of the connection it arrived on. Expiry uses it to find where
     * the ack belongs after the active connection has changed. Entries are removed when a dial
     * finishes, expires or is cancelled, and an SMS entry is removed before its handler returns.
     */
    private val commandConnections = mutableMapOf<String, HistoryConnectionToken>()
    /**
     * Holds start intents, including the null intent of a sticky restart, until a startup snapshot
     * exists. They are drained in arrival order.
     */
    private val queuedStartCommands = ArrayDeque<QueuedStartCommand>()
    /**
     * Once startup loading fails, later onStartCommand calls return START_NOT_STICKY without
     * queueing anything.
     */
    private var startupLoadFailed = false
    /**
     * Checked by asynchronous completions, which may arrive after onDestroy, so they do not touch
     * notifications or state. It is set only after pending direct calls have been cancelled and
     * flushed.
     */
    private var destroyed = false
    /**
     * Created on first use. Sync failures show their user message in the connection notification
     * unless the service has already been destroyed.
     */
    private val historySync by lazy {
        HistorySyncCoordinator(historyRuntime, ownership, { action -> handler.post(action) }) { failure ->
            if (!destroyed) handler.post { updateNotification(failure.userMessage) }
        }
    }
    /**
     * Built lazily from the session's deviceId on the first dial or SMS command and then reused.
     * Dial and SMS commands therefore share one gate and one replayCache.
     */
    private var commandGate: CommandGate? = null
    private val replayCache = ReplayCache()
    private var keepalive: RelayKeepalive? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The order here matters. The store and controllers are built first. If notifications cannot
     * be posted, the service stops before startForeground. Otherwise the channels are created and
     * the foreground notification is shown before keepalive, network recovery and the asynchronous
     * startup load begin.
     */
    override fun onCreate() {
        super.onCreate()
        store = AndroidTokenStore(this)
        messageProjection = RelayMessageProjection(
            transitionState = transitionState,
            persistActiveAssignment = { serverInstanceId, devices ->
                serviceScope.launch {
                    store.saveServerDevices(serverInstanceId, devices)
                }
            },
            publishDevices = RelayStatus::publishDevices,
            publishGroup = RelayStatus::publishGroup,
        )
        // The mode lambda reads startupSnapshot on every call, so replacing the snapshot changes
        // the mode without rebuilding the controller. Speaker requests depend on the call-state
        // listener being registered.
        callAudioRouteController = CallAudioRouteController(
            mode = { startupSnapshot?.callAudioMode ?: CallAudioMode.DEFAULT },
            platform = AndroidAudioRoutePlatform(this),
            canRequestSpeaker = { callStateListenerController?.isRegistered == true },
        )
        // onCallEnded forwards to the audio route controller, so the route it set for a call can
        // be undone when that call ends.
        callStateListenerController = CallStateListenerController(
            hasReadPhoneStatePermission = { ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED },
            registration = AndroidCallStateListenerRegistration(this) { runnable -> handler.post(runnable) },
            onCallEnded = { callAudioRouteController?.onCallEnded() },
        )
        if (!NotificationCapability.canPost(this, CHANNEL_ID)) {
            RelayStatus.publish(RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED)
            stopSelf()
            return
        }
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, connectionNotification("正在准备连接"))
        keepalive = createKeepalive()
        registerNetworkRecoveryCallback()
        // When a Loaded result arrives, the snapshot is stored and the active assignment restored
        // before the queue is drained, so queued commands see the loaded session. An Unavailable
        // result blocks later starts and stops the service. Results that arrive after destruction
        // are ignored.
        AndroidStartupCoordinator(load = { RuntimeEntryLoaders.load(store) })
            .start(serviceScope) { startup ->
                if (destroyed) return@start
                when (startup) {
                    is AndroidStartupResult.Loaded -> {
                        startupSnapshot = startup.snapshot
                        RelayStatus.restoreActiveAssignment(startup.snapshot.activeAssignment)
                        drainQueuedStartCommands()
                    }
                    is AndroidStartupResult.Unavailable -> {
                        startupLoadFailed = true
                        updateNotification("本地会话暂时不可用，请打开应用重试")
                        stopSelf()
                    }
                }
            }
    }

    /**
     * Notification permission is checked again on every start, because it can be revoked after
     * onCreate. START_STICKY is returned only when the intent was accepted into the queue.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!NotificationCapability.canPost(this, CHANNEL_ID)) {
            RelayStatus.publish(RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED)
            stopSelf()
            return START_NOT_STICKY
        }
        if (startupLoadFailed) return START_NOT_STICKY
        // A null intent is queued too. Its handling skips every intent-specific branch but still
        // registers the call-state listener, starts keepalive and may connect.
        queuedStartCommands.addLast(QueuedStartCommand(intent = intent))
        drainQueuedStartCommands()
        return START_STICKY
    }

    /**
     * With no snapshot yet, commands stay queued until the startup callback calls this again. A
     * snapshot with no session means there is nothing to relay, so the whole queue is discarded
     * and the service stops.
     */
    private fun drainQueuedStartCommands() {
        val snapshot = startupSnapshot ?: return
        if (snapshot.session == null) {
            queuedStartCommands.clear()
            RelayStatus.publish(RelayConnectionState.STOPPED)
            stopSelf()
            return
        }
        while (queuedStartCommands.isNotEmpty()) {
            val item = queuedStartCommands.removeFirst()
            handleStartCommand(item.intent, snapshot)
        }
    }

    /**
     * The branches are independent, so one intent can carry several requests. Most branches are
     * keyed on extras rather than the action. The connection, activation and permission-retry
     * steps at the end run for every intent.
     */
    private fun handleStartCommand(intent: Intent?, snapshot: AndroidStartupSnapshot) {
        if (intent?.action == ACTION_ACTIVATE_SELF) {
            // Kept until an authenticated connection can send the activation.
            transitionState.requestActivation()
        }
        // A permission result is queued only for a non-blank command id that the repair boundary
        // has not cancelled. A result for a call already cancelled by a connection switch is
        // therefore dropped. The queued result is consumed later by retryPendingDirectCallIfReady.
        if (intent?.action == ACTION_DIRECT_CALL_PERMISSION_RESULT) {
            val commandId = intent.getStringExtra(EXTRA_COMMAND_ID)
            if (!commandId.isNullOrBlank() &&
                repairCancellationBoundary.shouldQueuePermissionResult(commandId)
            ) {
                transitionState.queuePermissionResult(
                    commandId = commandId,
                    granted = intent.getBooleanExtra(EXTRA_PERMISSION_GRANTED, false),
                )
            }
        }
        callStateListenerController?.ensureRegistered()
        // The new mode is persisted, then copied into startupSnapshot so the route controller's
        // mode lambda sees it, then pushed to the controller for an immediate change.
        intent?.getStringExtra(EXTRA_CALL_AUDIO_MODE)?.let { stored ->
            val mode = CallAudioMode.fromStored(stored)
            store.setCallAudioMode(mode)
            startupSnapshot = startupSnapshot?.copy(callAudioMode = mode)
            callAudioRouteController?.onModeChanged(mode)
        }
        // If starting the wake and Wi-Fi locks throws, they are stopped and the keepalive is
        // dropped, so later start commands do not try again.
        runCatching { keepalive?.start() }
            .onFailure {
                keepalive?.stop()
                keepalive = null
            }
        // The store update and reload run on IO; the result is applied on the main thread. The
        // rename is sent at once only if a connection and socket exist. Otherwise, the Ready
        // handler sends it from the stored paired session once a connection authenticates.
        intent?.getStringExtra(EXTRA_DEVICE_NAME)?.let { requestedName ->
            serviceScope.launch {
                if (store.updatePairedDeviceName(requestedName)) {
                    val reloaded = store.loadStartupSnapshot()
                    handler.post {
                        if (destroyed) return@post
                        startupSnapshot = reloaded
                        val current = reloaded.pairedSession
                        val renameToken = activeConnection
                        val renameSocket = socket
                        if (current?.deviceNameUpdatedAt != null &&
                            renameToken != null &&
                            renameSocket != null
                        ) {
                            // sendCurrent returns false if the socket changed while the store work
                            // ran, so a rename never goes out on a connection other than the one
                            // captured here.
                            sendCurrent(
                                renameToken,
                                renameSocket,
                                ProtocolCodec.rename(
                                    current.deviceId,
                                    current.deviceName,
                                    current.deviceNameUpdatedAt,
                                ),
                            )
                        }
                    }
                }
            }
        }
        intent?.getStringExtra(EXTRA_CALLBACK_PHONE)?.let { phone ->
            handleLocalCallback(phone, snapshot)
        }
        // The scope hash comes from the intent when present; otherwise it is derived from the
        // current session. Phone, timestamp and scope must be non-blank, but an empty note value
        // is accepted. runCatching swallows any exception from building the scope or note, or from
        // queueing it.
        if (intent?.action == ACTION_NOTE_UPDATE) {
            val phone = intent.getStringExtra(EXTRA_NOTE_PHONE)
            val value = intent.getStringExtra(EXTRA_NOTE_VALUE)
            val updatedAt = intent.getStringExtra(EXTRA_NOTE_UPDATED_AT)
            val scopeHash = intent.getStringExtra(EXTRA_NOTE_SCOPE_HASH)
                ?: historyScope(snapshot.session)?.hash
            if (!phone.isNullOrBlank() && value != null && !updatedAt.isNullOrBlank() &&
                !scopeHash.isNullOrBlank()
            ) {
                runCatching { enqueueNoteUpdate(HistoryScope(scopeHash), PrimaryNote(phone, value, updatedAt)) }
            }
        }
        // connect() runs only when ownership allows a new connection, so repeated start intents do
        // not open parallel sockets.
        if (ownership.canBeginConnection()) connect()
        // Both calls take their default arguments, the current activeConnection and socket, and do
        // nothing unless the connection is authenticated and something is waiting.
        attemptActivation()
        retryPendingDirectCallIfReady()
    }

    /**
     * Sets activeConnection before connecting, so the listener and later helpers compare against
     * the token that owns this attempt. It returns silently if there is no session, its scope
     * cannot be hashed, or ownership refuses.
     */
    private fun connect() {
        val snapshot = startupSnapshot ?: return
        val session = snapshot.session ?: return
        val scope = historyScope(session) ?: return
        val token = ownership.beginConnection(scope.hash) ?: return
        activeConnection = token
        connect(token)
    }

    /**
     * A token whose scope hash no longer matches the session's scope is terminated rather than
     * used. This happens when the account or server changed between scheduling and running. The
     * projection's generation is reset before any socket is opened.
     */
    private fun connect(connection: HistoryConnectionToken, allowDiscovery: Boolean = true) {
        val session = startupSnapshot?.session
        if (session == null) {
            terminateConnection(connection)
            RelayStatus.publish(RelayConnectionState.STOPPED)
            return
        }
        if (historyScope(session)?.hash != connection.scopeHash) {
            terminateConnection(connection)
            return
        }
        val generation = connection.generation
        messageProjection.beginGeneration(generation, session.serverInstanceId.orEmpty())
        RelayStatus.publish(RelayConnectionState.CONNECTING)
        val expectedServerInstance = session.serverInstanceId
        // LAN discovery is tried only when the paired server instance is known and the stored URL
        // qualifies. A failed, empty or unsaved discovery falls back to the stored URL.
        if (allowDiscovery &&
            !expectedServerInstance.isNullOrBlank() &&
            PairedReconnect.shouldDiscoverLan(session.serverUrl)
        ) {
            updateNotification("正在发现已配对电脑")
            // Discovery and the store update run on IO. Any exception becomes a null result, and a
            // missing endpoint or a failed save leaves the snapshot null. Either way the fallback
            // branch connects again with discovery disabled.
            discoveryScope.launch {
                val result = runCatching {
                    val endpoint = discovery.discoverMatching(expectedServerInstance, PAIRED_DISCOVERY_TIMEOUT_MS)
                    if (endpoint == null || !store.updatePairedEndpoint(endpoint)) {
                        endpoint to null
                    } else {
                        endpoint to store.loadStartupSnapshot()
                    }
                }.getOrNull()
                val discoveredEndpoint = result?.first
                val reloadedSnapshot = result?.second
                handler.post {
                    // A token replaced while discovery ran is dropped here, so a slow discovery
                    // cannot revive an abandoned connection.
                    if (!ownership.isCurrent(connection)) return@post
                    if (discoveredEndpoint != null && reloadedSnapshot != null) {
                        startupSnapshot = reloadedSnapshot
                        val refreshedSession = reloadedSnapshot.session
                        // A null refreshedSession has no serverInstanceId, which differs from the
                        // non-blank expected id.
                        if (refreshedSession?.serverInstanceId != expectedServerInstance ||
                            historyScope(refreshedSession)?.hash != connection.scopeHash
                        ) {
                            terminateConnection(connection)
                            return@post
                        }
                        // The retry skips discovery, so it is attempted only once per connect.
                        connect(connection, allowDiscovery = false)
                    } else {
                        connect(connection, allowDiscovery = false)
                    }
                }
            }
            return
        }
        updateNotification("正在连接服务器")
        // The URL comes from the session's serverUrl. After a successful discovery, that is the
        // refreshed endpoint just saved.
        val request = Request.Builder()
            .url(ProtocolCodec.websocketUrl(session.serverUrl))
            .build()
        // OkHttp calls the listener on its own threads, and each callback posts its work to the
        // main handler. When connect runs on the main looper, those posts cannot run before
        // publishSocket below has bound the socket.
        val newSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {
            // The open is accepted only for the current token. The hello carries the stored paired
            // name, or the alias fallback if there is none, plus whether direct SMS is enabled. If
            // the hello cannot be sent on this exact socket, the authenticating notification is
            // skipped.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post {
                    if (!ownership.isCurrent(connection)) return@post
                    ownership.onOpen(connection)
                    val current = startupSnapshot?.pairedSession
                    val hello = ProtocolCodec.hello(
                        token = session.token,
                        deviceId = session.deviceId,
                        deviceName = current?.deviceName ?: deviceName(),
                        updatedAt = current?.deviceNameUpdatedAt,
                        directSendSupported = startupSnapshot?.directSmsEnabled == true,
                    )
                    if (!sendCurrent(connection, webSocket, hello)) return@post
                    updateNotification("正在认证设备")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post {
                    handleServerMessage(connection, session, webSocket, text)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The relay's close is answered, so that onClosed follows with its code.
                webSocket.close(code, reason)
            }

            // Currency is not checked here because terminateConnection and scheduleReconnect both
            // check ownership.isCurrent. The close code decides between a permanent stop, which
            // publishes AUTH_ERROR only when this call actually terminated the connection, and a
            // reconnect.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post {
                    if (relayTerminationForClose(code) == RelayTerminationAction.STOP_SERVICE) {
                        if (terminateConnection(connection)) {
                            RelayStatus.publish(RelayConnectionState.AUTH_ERROR)
                            stopSelf()
                        }
                    } else {
                        scheduleReconnect(connection)
                    }
                }
            }

            // A failure that follows an auth stop does not schedule a reconnect, so the AUTH_ERROR
            // state and stopped service are left as they are.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    if (RelayStatus.state.value != RelayConnectionState.AUTH_ERROR) {
                        scheduleReconnect(connection)
                    }
                }
            }
        })
        // Binds the socket only if ownership still accepts this token; otherwise the new socket is
        // cancelled at once.
        publishSocket(connection, newSocket)
    }

    /**
     * Messages on a stale token are dropped, and text that does not parse is ignored. Only Ready,
     * GroupUpdated and DevicePresence pass through the projection; every other type is handled
     * directly.
     */
    private fun handleServerMessage(
        connection: HistoryConnectionToken,
        session: SessionSnapshot,
        webSocket: WebSocket,
        text: String,
    ) {
        if (!ownership.isCurrent(connection)) return
        val message = ProtocolCodec.parseServerMessage(text) ?: return
        if (message is ServerMessage.Ready ||
            message is ServerMessage.GroupUpdated ||
            message is ServerMessage.DevicePresence
        ) {
            // Messages the projection rejects for this generation are dropped here.
            if (!messageProjection.handle(connection.generation, message)) return
        }
        when (message) {
            is ServerMessage.Ready -> {
                // Ready needs both a history scope and the bound relaySocket. Without either, the
                // online state is never published for this message.
                val scope = historyScope(session) ?: return
                val boundSocket = relaySocket ?: return
                // The session refresh runs on IO; follow-up actions are posted to the main
                // thread and run only while this socket is still current.
                RelayReadyCoordinator(
                    publishOnline = {
                        RelayStatus.publish(RelayConnectionState.ONLINE)
                        updateNotification("已在线，等待电脑指令")
                    },
                    finishControlPlane = {
                        attemptActivation(connection, webSocket)
                        retryPendingDirectCallIfReady(connection, webSocket)
                        flushPendingDirectCallAck(connection, webSocket)
                    },
                    startHistorySync = {
                        historySync.start(scope, connection, boundSocket)
                    },
                    loadPairedSession = { store.pairedSession() },
                    post = { action ->
                        handler.post {
                            // Each posted action is re-checked for destruction, token currency and
                            // socket identity at run time. A Ready whose socket was replaced
                            // during the IO refresh therefore does nothing.
                            if (!destroyed &&
                                ownership.isCurrent(connection) &&
                                socket === webSocket
                            ) {
                                action()
                            }
                        }
                    },
                    ioDispatcher = Dispatchers.IO,
                    onPairedSessionLoaded = { session ->
                        if (session?.deviceNameUpdatedAt != null) {
                            sendCurrent(
                                connection,
                                webSocket,
                                ProtocolCodec.rename(
                                    session.deviceId,
                                    session.deviceName,
                                    session.deviceNameUpdatedAt,
                                ),
                            )
                        }
                    },
                ).onReady(serviceScope)
            }
            is ServerMessage.Ping -> sendCurrent(connection, webSocket, ProtocolCodec.pong(message.nonce))
            is ServerMessage.DevicePresence -> {
                // Only this device's own entry is used, and only when it carries updatedAt. The
                // store decides whether the server name wins; if it does, the reloaded snapshot is
                // applied only while the connection is still current.
                val server = message.devices.firstOrNull { it.deviceId == session.deviceId }
                if (server?.updatedAt != null) {
                    serviceScope.launch {
                        if (store.updatePairedDeviceName(server.name, server.updatedAt)) {
                            val refreshed = store.loadStartupSnapshot()
                            handler.post {
                                if (!destroyed && ownership.isCurrent(connection)) {
                                    startupSnapshot = refreshed
                                }
                            }
                        }
                    }
                }
                return
            }
            is ServerMessage.GroupUpdated -> Unit
            is ServerMessage.DialRequest -> handleCommand(connection, webSocket, message.command)
            is ServerMessage.SmsRequest -> handleSmsCommand(connection, webSocket, message.command)
            is ServerMessage.NoteUpdate -> handleNoteUpdate(connection, message.note)
            is ServerMessage.NoteSnapshot -> handleNoteSnapshot(connection, message.notes)
            is ServerMessage.Error -> {
                // A server error code mapped to STOP_SERVICE ends the service the same way an auth
                // close does. Other codes only change the notification text, using a fallback
                // message when the server's text is not fit to show.
                if (relayTerminationForServerError(message.code) == RelayTerminationAction.STOP_SERVICE) {
                    if (terminateConnection(connection)) {
                        RelayStatus.publish(RelayConnectionState.AUTH_ERROR)
                        stopSelf()
                    }
                } else {
                    updateNotification("连接提示：${userFacingError(message.message, "请重新打开应用后重试")}")
                }
            }
        }
    }

    /**
     * A rejected command gets a REJECTED ack and nothing else. An accepted one is tied to its
     * connection and published as pending. If direct calling is enabled but CALL_PHONE is missing,
     * the permission policy picks the notification fallback, a held command with an expiry timer,
     * or an immediate FAILED ack when the command cannot be held.
     */
    private fun handleCommand(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
        command: DialCommand,
    ) {
        val snapshot = startupSnapshot ?: return
        val session = snapshot.session ?: return
        val gate = commandGate ?: CommandGate(session.deviceId, replayCache).also { commandGate = it }
        if (!gate.accept(command)) {
            sendCurrent(
                connection,
                webSocket,
                ProtocolCodec.ack(command.commandId, DialAckOutcome.REJECTED, "指令已过期、重复或不安全"),
            )
            return
        }
        commandConnections[command.commandId] = connection
        RelayStatus.publishPending(PendingCall(command.commandId, command.phoneNumber, command.expiresAt))
        if (startupSnapshot?.directCallEnabled == true &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Going straight to executeDial here means DialExecutor runs without CALL_PHONE, and
            // its own permission check chooses the outcome.
            if (PermissionUiPolicy.directCallAction(AppForegroundState.isEligible()) ==
                DirectCallPermissionAction.NOTIFICATION_FALLBACK
            ) {
                // Without the permission the dial goes straight to the notification fallback.
                executeDial(connection, webSocket, command)
                return
            }
            // retain returns false for an expired command or when another command is already
            // waiting. That command is finished as FAILED instead of being held.
            if (!pendingDirectCall.retain(command, connection)) {
                finishDial(
                    connection,
                    webSocket,
                    command,
                    DialAckOutcome.FAILED,
                    "拨号请求已过期或已有待处理请求",
                )
                return
            }
            RelayStatus.publishPendingDirectCallPermission(command)
            schedulePendingDirectCallExpiry(command)
            updateNotification(
                if (AppForegroundState.isEligible()) {
                    "需要通话权限，请在应用内授权"
                } else {
                    "收到拨号请求，请打开应用授予通话权限"
                },
            )
            return
        }
        executeDial(connection, webSocket, command)
    }

    /**
     * A fresh DialExecutor is built for each dial. Its lambdas read the current snapshot and
     * permission state when they run. A reason is attached to the ack only for
     * REQUIRES_CONFIRMATION.
     */
    private fun executeDial(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
        command: DialCommand,
    ) {
        val outcome = DialExecutor(
            directCallEnabled = { startupSnapshot?.directCallEnabled == true },
            hasCallPhonePermission = {
                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
            },
            canPostNotifications = { NotificationCapability.canPost(this, OPERATION_CHANNEL_ID) },
            telecomGateway = AndroidTelecomGateway(this),
            notificationGateway = AndroidDialNotificationGateway(this),
            onDirectCallSubmitted = { callAudioRouteController?.onDirectCallSubmitted() },
        ).execute(command.phoneNumber)
        finishDial(
            connection,
            webSocket,
            command,
            outcome,
            if (outcome == DialAckOutcome.REQUIRES_CONFIRMATION) "请在通知中确认拨号" else null,
        )
    }

    /**
     * Like executeDial, but it goes through the executor's denied-permission path. It is used
     * after the user declined CALL_PHONE for a held command.
     */
    private fun executeDeniedPermissionFallback(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
        command: DialCommand,
    ) {
        val executor = DialExecutor(
            directCallEnabled = { startupSnapshot?.directCallEnabled == true },
            hasCallPhonePermission = {
                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
            },
            canPostNotifications = { NotificationCapability.canPost(this, OPERATION_CHANNEL_ID) },
            telecomGateway = AndroidTelecomGateway(this),
            notificationGateway = AndroidDialNotificationGateway(this),
            onDirectCallSubmitted = { callAudioRouteController?.onDirectCallSubmitted() },
        )
        val outcome = executor.executeDeniedPermissionFallback(command.phoneNumber)
        finishDial(
            connection,
            webSocket,
            command,
            outcome,
            if (outcome == DialAckOutcome.REQUIRES_CONFIRMATION) "请在通知中确认拨号" else null,
        )
    }

    /**
     * Every dial result ends here. The command's connection mapping is dropped, history is
     * recorded asynchronously, the ack is sent or deferred, the pending call is cleared now or at
     * expiry, and the notification shows the outcome.
     */
    private fun finishDial(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
        command: DialCommand,
        result: DialAckOutcome,
        reason: String? = null,
    ) {
        commandConnections.remove(command.commandId)
        val scope = HistoryScope(connection.scopeHash)
        historyRuntime.record(
            scope = scope,
            commandId = command.commandId,
            phoneNumber = command.phoneNumber,
            action = HistoryAction.CALL,
            result = result.name.lowercase(),
            occurredAt = Instant.now().toString(),
        ).onComplete { status ->
            if (!destroyed && status is HistoryOperationResult.Rejected) {
                handler.post { if (!destroyed) updateNotification(status.failure.userMessage) }
            }
            if (status is HistoryOperationResult.Applied) RelayStatus.publishHistoryChanged()
        }
        val ackPayload = ProtocolCodec.ack(command.commandId, result, reason)
        // If this exact socket can no longer send, the ack is kept in the process-wide outbox with
        // its scope and source token. The outbox is flushed on a later Ready through
        // flushPendingDirectCallAck.
        if (!sendCurrent(connection, webSocket, ackPayload)) {
            deferredDialAcks.offer(
                DeferredDialAck(
                    commandId = command.commandId,
                    payload = ackPayload,
                    scopeHash = connection.scopeHash,
                    sourceConnectionToken = connection.value,
                ),
            )
        }
        // A call awaiting confirmation stays pending until its expiry. For example, expiresAt 45 s
        // ahead clears it 45 000 ms later, and a past expiry clears it at once. An unparsable
        // expiresAt falls back to 30 s.
        if (result == DialAckOutcome.REQUIRES_CONFIRMATION) {
            val remainingMillis = runCatching {
                val expiresAt = Instant.parse(command.expiresAt).toEpochMilli()
                (expiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
            }.getOrDefault(30_000L)
            handler.postAtTime(
                { RelayStatus.clearPending(command.commandId) },
                PENDING_TOKEN,
                SystemClock.uptimeMillis() + remainingMillis,
            )
        } else {
            RelayStatus.clearPending(command.commandId)
        }
        updateNotification(
            when (result) {
                DialAckOutcome.ACCEPTED -> "已发起系统电话"
                DialAckOutcome.REQUIRES_CONFIRMATION -> "收到拨号请求，请确认"
                DialAckOutcome.FAILED -> "拨号失败，未执行电话操作"
                DialAckOutcome.REJECTED -> "拨号请求已拒绝"
            },
        )
    }

    /**
     * Sends deferred acks through sendCurrent, so each one can go out only on this socket while it
     * is still current.
     */
    private fun flushPendingDirectCallAck(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
    ) {
        deferredDialAcks.flush(connection) { payload ->
            sendCurrent(connection, webSocket, payload)
        }
    }

    /**
     * The defaults are read when the call is made. All of these must exist: a connection, its
     * socket, the bound relaySocket and a permission result ready to take. The resolver's
     * predicate also requires that the socket has not been swapped and that ownership still pairs
     * the candidate with the relay socket.
     */
    private fun retryPendingDirectCallIfReady(
        expectedConnection: HistoryConnectionToken? = activeConnection,
        expectedSocket: WebSocket? = socket,
    ) {
        val connection = expectedConnection ?: return
        val webSocket = expectedSocket ?: return
        val activeSocket = relaySocket ?: return
        val result = transitionState.takePermissionResultIfReady() ?: return
        when (val resolution = pendingDirectCall.resolvePermission(
            commandId = result.commandId,
            granted = result.granted,
            currentConnection = connection,
            currentSocket = activeSocket,
        ) { candidate, expectedRelaySocket ->
                socket === webSocket &&
                    ownership.isCurrentSocket(candidate, expectedRelaySocket)
        }) {
            is PendingDirectCallResolution.Retry -> {
                RelayStatus.clearPendingDirectCallPermission(result.commandId)
                executeDial(connection, webSocket, resolution.command)
            }
            is PendingDirectCallResolution.Denied -> {
                RelayStatus.clearPendingDirectCallPermission(result.commandId)
                executeDeniedPermissionFallback(connection, webSocket, resolution.command)
            }
            is PendingDirectCallResolution.Expired -> {
                RelayStatus.clearPendingDirectCallPermission(result.commandId)
                finishDial(
                    connection,
                    webSocket,
                    resolution.command,
                    DialAckOutcome.FAILED,
                    "拨号请求已过期，未执行电话操作",
                )
            }
            is PendingDirectCallResolution.Cancelled -> {
                commandConnections.remove(resolution.command.commandId)
                RelayStatus.clearPendingDirectCallPermission(resolution.command.commandId)
                enqueueFailedDialAck(
                    resolution.command,
                    resolution.connection,
                    "连接已切换，拨号未执行",
                )
            }
            PendingDirectCallResolution.Ignored -> Unit
        }
    }

    /**
     * Schedules the held command's expiry on the uptime clock under PENDING_TOKEN. Unlike
     * finishDial's 30 s default, an unparsable expiresAt gives a zero delay, so the command
     * expires immediately.
     */
    private fun schedulePendingDirectCallExpiry(command: DialCommand) {
        val delay = runCatching {
            val expiresAt = Instant.parse(command.expiresAt).toEpochMilli()
            (expiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
        }.getOrDefault(0L)
        handler.postAtTime(
            { expirePendingDirectCall(command.commandId) },
            PENDING_TOKEN,
            SystemClock.uptimeMillis() + delay,
        )
    }

    /**
     * expireIfNeeded returns null once the command has been resolved, which makes a late timer a
     * no-op. If the command's connection is not the active, authenticated one with a socket, the
     * FAILED ack is routed through enqueueFailedDialAck instead of finishDial.
     */
    private fun expirePendingDirectCall(commandId: String) {
        val command = pendingDirectCall.expireIfNeeded(commandId) ?: return
        RelayStatus.clearPendingDirectCallPermission(commandId)
        val connection = commandConnections.remove(commandId) ?: activeConnection
        val webSocket = socket
        val currentConnection = activeConnection
        if (connection == null || connection != currentConnection || webSocket == null ||
            !transitionState.isAuthenticated(connection.generation)
        ) {
            if (connection != null) {
                enqueueFailedDialAck(command, connection, "拨号请求已过期，未执行电话操作")
            }
            RelayStatus.clearPending(command.commandId)
            return
        }
        finishDial(connection, webSocket, command, DialAckOutcome.FAILED, "拨号请求已过期，未执行电话操作")
    }

    /**
     * Removes a held command through pendingDirectCall.reject and finishes it with the given
     * outcome. It does nothing if that command is no longer held.
     */
    private fun finishPendingDirectCall(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
        commandId: String,
        result: DialAckOutcome,
        reason: String?,
    ) {
        val command = pendingDirectCall.reject(commandId) ?: return
        RelayStatus.clearPendingDirectCallPermission(commandId)
        finishDial(connection, webSocket, command, result, reason)
    }

    /**
     * Sends the FAILED ack directly only when the given connection is active, has a socket and is
     * authenticated, and the send succeeds. Otherwise the ack is deferred. History is recorded and
     * the pending entry cleared in every case.
     */
    private fun enqueueFailedDialAck(
        command: DialCommand,
        connection: HistoryConnectionToken,
        reason: String,
    ) {
        val payload = ProtocolCodec.ack(command.commandId, DialAckOutcome.FAILED, reason)
        val currentSocket = socket
        if (activeConnection != connection ||
            currentSocket == null ||
            !transitionState.isAuthenticated(connection.generation) ||
            !sendCurrent(connection, currentSocket, payload)
        ) {
            deferredDialAcks.offer(
                DeferredDialAck(
                    commandId = command.commandId,
                    payload = payload,
                    scopeHash = connection.scopeHash,
                    sourceConnectionToken = connection.value,
                ),
            )
        }
        historyRuntime.record(
            scope = HistoryScope(connection.scopeHash),
            commandId = command.commandId,
            phoneNumber = command.phoneNumber,
            action = HistoryAction.CALL,
            result = DialAckOutcome.FAILED.name.lowercase(),
            occurredAt = Instant.now().toString(),
        ).onComplete { status ->
            if (status is HistoryOperationResult.Applied) RelayStatus.publishHistoryChanged()
            if (!destroyed && status is HistoryOperationResult.Rejected) {
                handler.post { if (!destroyed) updateNotification(status.failure.userMessage) }
            }
        }
        RelayStatus.clearPending(command.commandId)
        updateNotification("连接已切换，拨号未执行")
    }

    /**
     * The send runs inside consumeActivationIfReady. It returns false without a connection and
     * socket, or when sendCurrent fails; presumably the request then stays queued. The
     * notification changes only when the request was consumed.
     */
    private fun attemptActivation(
        expectedConnection: HistoryConnectionToken? = activeConnection,
        expectedSocket: WebSocket? = socket,
    ) {
        if (transitionState.consumeActivationIfReady {
                val connection = expectedConnection
                connection != null && expectedSocket != null &&
                    sendCurrent(connection, expectedSocket, ProtocolCodec.activate())
            }) {
            updateNotification("正在激活本机")
        }
    }

    /**
     * Each held command of the connection is cancelled in the repair boundary and in
     * transitionState, so a permission result arriving later for it is neither queued nor applied.
     * Its pending status is cleared, and a FAILED ack is sent or deferred.
     */
    private fun cancelPendingDirectCallForConnection(connection: HistoryConnectionToken) {
        pendingDirectCall.cancelForConnection(connection).forEach { cancellation ->
            val commandId = cancellation.command.commandId
            repairCancellationBoundary.cancel(commandId)
            transitionState.cancelPermissionResult(commandId)
            commandConnections.remove(commandId)
            RelayStatus.clearPendingDirectCallPermission(commandId)
            RelayStatus.clearPending(commandId)
            enqueueFailedDialAck(cancellation.command, cancellation.connection, "连接已切换，拨号未执行")
        }
        // A still-queued permission result is dropped so a later connection cannot deliver it.
        transitionState.pendingPermissionResultCommandId()?.also { commandId ->
            repairCancellationBoundary.cancel(commandId)
            transitionState.cancelPermissionResult(commandId)
        }
    }

    /**
     * Applies a note from the server to this connection's scope. An applied result with value
     * false starts a history sync pass instead of announcing a change. A rejected result shows its
     * message.
     */
    private fun handleNoteUpdate(connection: HistoryConnectionToken, note: PrimaryNote) {
        val scope = HistoryScope(connection.scopeHash)
        historyRuntime.applyRemoteNumberNote(scope, note).onComplete { status ->
            if (destroyed) return@onComplete
            handler.post {
                when (status) {
                    is HistoryOperationResult.Applied -> if (status.value) {
                        RelayStatus.publishHistoryChanged()
                    } else {
                        relaySocket?.let { historySync.start(scope, connection, it) }
                    }
                    is HistoryOperationResult.Rejected -> updateNotification(status.failure.userMessage)
                }
            }
        }
    }

    /**
     * Queues a locally edited note. A sync starts right away only if the active connection has the
     * note's scope, a relay socket and an authenticated generation; otherwise no sync is started
     * here.
     */
    private fun enqueueNoteUpdate(scope: HistoryScope, note: PrimaryNote) {
        historyRuntime.queueNoteForDelivery(scope, note).onComplete { status ->
            if (destroyed) return@onComplete
            handler.post {
                when (status) {
                    is HistoryOperationResult.Applied -> {
                        activeConnection?.let { connection ->
                            if (
                                connection.scopeHash == scope.hash &&
                                relaySocket != null &&
                                transitionState.isAuthenticated(connection.generation)
                            ) {
                                historySync.start(scope, connection, requireNotNull(relaySocket))
                            }
                        }
                    }
                    is HistoryOperationResult.Rejected ->
                        updateNotification(status.failure.userMessage)
                }
            }
        }
    }

    private fun handleNoteSnapshot(connection: HistoryConnectionToken, notes: List<PrimaryNote>) {
        val scope = HistoryScope(connection.scopeHash)
        historyRuntime.applyRemoteNumberNotes(scope, notes).onComplete { status ->
            if (destroyed) return@onComplete
            handler.post {
                when (status) {
                    is HistoryOperationResult.Applied -> {
                        if (status.value) RelayStatus.publishHistoryChanged()
                        // A sync pass follows every applied snapshot, whether or not it changed anything.
                        relaySocket?.let { historySync.start(scope, connection, it) }
                    }
                    is HistoryOperationResult.Rejected ->
                        updateNotification(status.failure.userMessage)
                }
            }
        }
    }

    /**
     * Runs a callback started from local history. The executor reads directCallEnabled from the
     * snapshot passed in, not the live field. Each attempt is recorded under a fresh id prefixed
     * with local-, and a null result from run skips the notification.
     */
    private fun handleLocalCallback(phoneNumber: String, snapshot: AndroidStartupSnapshot) {
        val outcome = LocalCallbackOrchestrator(localCallbackGate, { phone ->
            DialExecutor(
                directCallEnabled = { snapshot.directCallEnabled },
                hasCallPhonePermission = {
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                        PackageManager.PERMISSION_GRANTED
                },
                canPostNotifications = { NotificationCapability.canPost(this, OPERATION_CHANNEL_ID) },
                telecomGateway = AndroidTelecomGateway(this),
                notificationGateway = AndroidDialNotificationGateway(this),
                onDirectCallSubmitted = { callAudioRouteController?.onDirectCallSubmitted() },
            ).execute(phone)
        }, { phone, result ->
            historyScope(snapshot.session)?.let { scope ->
                historyRuntime.record(
                    scope = scope,
                    commandId = "local-${UUID.randomUUID()}",
                    phoneNumber = phone,
                    action = HistoryAction.CALL,
                    result = result.name.lowercase(),
                    occurredAt = Instant.now().toString(),
                ).onComplete { status ->
                    if (status is HistoryOperationResult.Applied) RelayStatus.publishHistoryChanged()
                    if (!destroyed && status is HistoryOperationResult.Rejected) {
                        handler.post {
                            if (!destroyed) updateNotification(status.failure.userMessage)
                        }
                    }
                }
            }
        }).run(phoneNumber) ?: return
        updateNotification(
            when (outcome) {
                DialAckOutcome.ACCEPTED -> "已从历史发起系统电话"
                DialAckOutcome.REQUIRES_CONFIRMATION -> "历史回拨已转为确认通知"
                DialAckOutcome.FAILED -> "历史回拨失败，未执行电话操作"
                DialAckOutcome.REJECTED -> "历史回拨号码不安全"
            },
        )
    }

    /**
     * Returns true only when both timestamps parse as ISO instants and remote is strictly later.
     * For example, remote 10:00:01Z against current 10:00:00Z is true, equal times are false, and
     * any parse failure is false.
     */
    private fun isNewerNote(remote: PrimaryNote, current: PrimaryNote): Boolean =
        runCatching { Instant.parse(remote.updatedAt).isAfter(Instant.parse(current.updatedAt)) }
            .getOrDefault(false)

    /**
     * Uses the same gate and replay cache as dial commands. A direct_send command without a SIM
     * slot gets the preferred slot from the snapshot. Status events are published under the
     * original command id. Unlike dial acks, an SMS ack that cannot be sent is not deferred to the
     * outbox.
     */
    private fun handleSmsCommand(
        connection: HistoryConnectionToken,
        webSocket: WebSocket,
        command: SmsCommand,
    ) {
        val snapshot = startupSnapshot ?: return
        val session = snapshot.session ?: return
        val gate = commandGate ?: CommandGate(session.deviceId, replayCache).also {
            commandGate = it
        }
        if (!gate.accept(command)) {
            sendCurrent(
                connection,
                webSocket,
                ProtocolCodec.smsAck(
                    command.commandId,
                    DialAckOutcome.REJECTED,
                    "短信指令已过期、重复或不安全",
                ),
            )
            return
        }
        commandConnections[command.commandId] = connection
        val effectiveCommand =
            if (command.mode == "direct_send" && command.simSlot == null) {
                command.copy(simSlot = startupSnapshot?.preferredSimSlot)
            } else {
                command
            }
        val result = SmsExecutor(
            directSendEnabled = { startupSnapshot?.directSmsEnabled == true },
            hasSendSmsPermission = {
                ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
                    PackageManager.PERMISSION_GRANTED
            },
            notificationsAvailable = { NotificationCapability.canPost(this, OPERATION_CHANNEL_ID) },
            composer = AndroidSmsComposerGateway(this),
            notification = AndroidSmsNotificationGateway(this),
            direct = AndroidDirectSmsGateway(this),
        ).execute(effectiveCommand) { status ->
            RelayStatus.publishSmsStatus(SmsStatusEvent(command.commandId, status))
        }
        historyRuntime.record(
            scope = HistoryScope(connection.scopeHash),
            commandId = command.commandId,
            phoneNumber = command.phoneNumber,
            action = HistoryAction.SMS,
            result = result.outcome.name.lowercase(),
            occurredAt = Instant.now().toString(),
        ).onComplete { status ->
            if (status is HistoryOperationResult.Applied) RelayStatus.publishHistoryChanged()
            if (!destroyed && status is HistoryOperationResult.Rejected) {
                handler.post { if (!destroyed) updateNotification(status.failure.userMessage) }
            }
        }
        commandConnections.remove(command.commandId)
        sendCurrent(
            connection,
            webSocket,
            ProtocolCodec.smsAck(command.commandId, result.outcome, result.reason),
        )
        updateNotification(
            when (result.outcome) {
                DialAckOutcome.ACCEPTED -> if (command.mode == "system_composer")
                    "短信编辑器已打开"
                else
                    "短信已提交给系统发送"
                DialAckOutcome.REQUIRES_CONFIRMATION -> "收到短信请求，请点击通知打开编辑器"
                DialAckOutcome.FAILED -> "短信处理失败"
                DialAckOutcome.REJECTED -> "短信请求已拒绝"
            },
        )
    }

    /**
     * Without a session the connection is terminated rather than retried. For a current token, its
     * held calls are cancelled before ownership decides. The socket fields are cleared only when
     * the decision is Schedule, and any earlier timer is removed so one reconnect is queued at a
     * time.
     */
    private fun scheduleReconnect(connection: HistoryConnectionToken) {
        if (startupSnapshot?.session == null) {
            terminateConnection(connection)
            return
        }
        if (!ownership.isCurrent(connection)) return
        cancelPendingDirectCallForConnection(connection)
        val decision = synchronized(socketLock) {
            ownership.onTerminal(connection, reconnect = true).also { result ->
                if (result is ReconnectDecision.Schedule) {
                    socket = null
                    relaySocket = null
                    if (activeConnection == connection) activeConnection = null
                }
            }
        }
        if (decision !is ReconnectDecision.Schedule) return
        val delay = decision.delayMillis
        RelayStatus.publish(RelayConnectionState.RECONNECTING)
        RelayStatus.clearDevices()
        // Whole seconds by integer division; a 2500 ms delay shows as 2.
        updateNotification("连接中断，${delay / 1000} 秒后重试")
        handler.removeCallbacksAndMessages(RECONNECT_TOKEN)
        handler.postAtTime(
            {
                // The timer asks ownership for a new token for the same scope. A null result, for
                // example after a stop, leaves the service disconnected.
                val nextConnection = ownership.onReconnectTimer(connection.scopeHash)
                if (nextConnection != null) {
                    activeConnection = nextConnection
                    connect(nextConnection)
                }
            },
            RECONNECT_TOKEN,
            SystemClock.uptimeMillis() + delay,
        )
    }

    /**
     * Held direct calls are cancelled and deferred acks flushed while the socket is still bound
     * and destroyed is still false. Only then are scopes cancelled, locks released, the socket
     * closed under socketLock, and handler tokens and status cleared.
     */
    override fun onDestroy() {
        val connection = activeConnection
        val currentSocket = socket
        if (connection != null) cancelPendingDirectCallForConnection(connection)
        if (connection != null && currentSocket != null) {
            flushPendingDirectCallAck(connection, currentSocket)
        }
        destroyed = true
        discoveryScope.cancel()
        serviceScope.cancel()
        keepalive?.stop()
        keepalive = null
        callStateListenerController?.release()
        callStateListenerController = null
        callAudioRouteController?.onServiceDestroyed()
        callAudioRouteController = null
        if (networkCallbackRegistered) {
            runCatching {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
            }
            networkCallbackRegistered = false
        }
        synchronized(socketLock) {
            ownership.stop()
            transitionState.clear()
            socket?.close(1000, "service stopped")
            socket = null
            relaySocket = null
            activeConnection = null
        }
        handler.removeCallbacksAndMessages(RECONNECT_TOKEN)
        handler.removeCallbacksAndMessages(PENDING_TOKEN)
        RelayStatus.clearPending()
        RelayStatus.clearPendingDirectCallPermission()
        pendingDirectCall.clear()
        commandConnections.clear()
        RelayStatus.clearDevices()
        client.dispatcher.executorService.shutdown()
        // The notification-permission and authentication states are kept so the UI still shows why
        // the service stopped.
        if (RelayStatus.state.value != RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED &&
            RelayStatus.state.value != RelayConnectionState.AUTH_ERROR
        ) {
            RelayStatus.publish(RelayConnectionState.STOPPED)
        }
        super.onDestroy()
    }

    /**
     * Returns true only when the token is current and ownership accepts a non-reconnecting
     * terminal. Callers use this so AUTH_ERROR is published and stopSelf called only once per
     * connection.
     */
    private fun terminateConnection(connection: HistoryConnectionToken): Boolean {
        if (!ownership.isCurrent(connection)) return false
        cancelPendingDirectCallForConnection(connection)
        return synchronized(socketLock) {
            (ownership.onTerminal(connection, reconnect = false) !is ReconnectDecision.Ignored)
                .also { accepted ->
                    if (accepted) {
                        transitionState.clearAuthentication(connection.generation)
                        // Closed here, as onDestroy no longer sees it once the field is cleared.
                        socket?.close(1000, "service stopped")
                        socket = null
                        relaySocket = null
                        if (activeConnection == connection) activeConnection = null
                    }
                }
        }
    }

    /**
     * Wraps the socket and binds both fields under socketLock only when ownership accepts it for
     * this token. A socket created for a superseded token is cancelled rather than left open.
     */
    private fun publishSocket(connection: HistoryConnectionToken, value: WebSocket) {
        synchronized(socketLock) {
            val adapter = OkHttpRelayTextSocket(value)
            if (ownership.bindSocket(connection, adapter)) {
                socket = value
                relaySocket = adapter
            } else {
                value.cancel()
            }
        }
    }

    /**
     * Three checks in order: a relay adapter exists, the caller's socket is the bound one, and
     * ownership agrees the token is current. Any false result means nothing was sent.
     */
    private fun sendCurrent(
        connection: HistoryConnectionToken,
        value: WebSocket,
        payload: String,
    ): Boolean {
        val adapter = relaySocket ?: return false
        if (socket !== value) return false
        return ownership.sendIfCurrent(connection, adapter, payload)
    }

    private fun deviceName(): String =
        startupSnapshot?.deviceAlias?.name ?: "手机"

    /**
     * The scope hash combines server URL, username and server instance id. If hashing throws, the
     * result is null, which stops connect and every caller that needs a scope.
     */
    private fun historyScope(session: SessionSnapshot?): HistoryScope? =
        if (session == null) {
            null
        } else {
            runCatching {
                HistoryScope(AccountScope.hash(session.serverUrl, session.username, session.serverInstanceId))
            }.getOrNull()
        }

    private fun registerNetworkRecoveryCallback() {
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        }
    }

    /**
     * Both locks are set to non-reference-counted, so one release frees them however many times
     * start acquired them. Any failure yields null, and every keepalive call then becomes a no-op.
     */
    private fun createKeepalive(): RelayKeepalive? = runCatching {
        val powerManager = getSystemService(PowerManager::class.java)
        val wifiManager = getSystemService(WifiManager::class.java)
        RelayKeepalive(
            cpu = AndroidWakeLock(
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brisaren-call:relay").apply {
                    setReferenceCounted(false)
                },
            ),
            wifi = AndroidWifiLock(
                wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "brisaren-call:relay").apply {
                    setReferenceCounted(false)
                },
            ),
        )
    }.getOrNull()

    /**
     * Two channels: a low-importance one for the ongoing connection notification, and a
     * high-importance one, visible on the lock screen, that is checked before dial and SMS
     * notifications are posted.
     */
    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_ID, "米饭速拨连接", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "保持与电脑的安全连接" },
                NotificationChannel(OPERATION_CHANNEL_ID, "米饭速拨操作", NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        description = "电话和短信操作提醒"
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    },
            ),
        )
    }

    /**
     * The notification is ongoing and opens MainActivity when tapped. It uses a fixed request code
     * with FLAG_UPDATE_CURRENT, so every rebuild reuses the same PendingIntent.
     */
    private fun connectionNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("米饭速拨")
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    /**
     * Reposts under NOTIFICATION_ID, replacing the foreground notification that onCreate started
     * rather than adding a new one.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, connectionNotification(text))
    }

    companion object {
        const val CHANNEL_ID = "brisaren-call-connection"
        const val OPERATION_CHANNEL_ID = "brisaren-call-operation"
        /**
         * Shared by startForeground and updateNotification, so status text always replaces the
         * service notification.
         */
        const val NOTIFICATION_ID = 7701
        const val AUTHENTICATION_FAILURE_CODE = 4003
        const val EXTRA_DEVICE_NAME = "deviceName"
        const val EXTRA_CALLBACK_PHONE = "callbackPhone"
        const val EXTRA_COMMAND_ID = "commandId"
        const val EXTRA_PERMISSION_GRANTED = "permissionGranted"
        const val EXTRA_NOTE_PHONE = "notePhone"
        const val EXTRA_NOTE_VALUE = "noteValue"
        const val EXTRA_NOTE_UPDATED_AT = "noteUpdatedAt"
        const val EXTRA_NOTE_SCOPE_HASH = "noteScopeHash"
        const val ACTION_NOTE_UPDATE = "cn.brisaren.call.NOTE_UPDATE"
        const val ACTION_DIRECT_CALL_PERMISSION_RESULT = "cn.brisaren.call.DIRECT_CALL_PERMISSION_RESULT"
        const val EXTRA_CALL_AUDIO_MODE = "callAudioMode"
        const val ACTION_SET_CALL_AUDIO_MODE = "cn.brisaren.call.SET_CALL_AUDIO_MODE"
        const val ACTION_HISTORY_CALLBACK = "cn.brisaren.call.HISTORY_CALLBACK"
        const val ACTION_RENAME = "cn.brisaren.call.RENAME_DEVICE"
        const val ACTION_ACTIVATE_SELF = "cn.brisaren.call.ACTIVATE_SELF"
        /**
         * Identity tokens for the handler. removeCallbacksAndMessages with RECONNECT_TOKEN drops
         * queued reconnect timers, and PENDING_TOKEN groups the pending-call clear and expiry
         * runnables that onDestroy removes together.
         */
        val RECONNECT_TOKEN = Any()
        val PENDING_TOKEN = Any()
        /**
         * Passed as the timeout to discoverMatching for paired-server discovery.
         */
        const val PAIRED_DISCOVERY_TIMEOUT_MS = 1_500
        const val WEBSOCKET_PING_INTERVAL_SECONDS = 30L
    }

    /**
     * Wraps a possibly null start intent so it can wait in queuedStartCommands until a snapshot is
     * loaded.
     */
    private data class QueuedStartCommand(
        val intent: Intent?,
    )
}
