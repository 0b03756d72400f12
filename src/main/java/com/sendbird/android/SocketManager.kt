/*
 * Holds one logged-in WebSocket and the credentials that reconnects reuse. connect, disconnect and
 * reconnect are queued on connectionExecutor, where login blocks for the socket's first LOGI frame
 * before applying the user, session key and syncs; other frames go to EventController through
 * eventExecutor. A per-login Listener reports drops, and only a drop of the socket stored in
 * `socket` starts a reconnect. The `session` counter, bumped by connect and disconnect, ends a
 * reconnect loop begun under an older session.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.okhttp3.OkHttpClient
import com.sendbird.android.shadow.okhttp3.Request
import com.sendbird.android.shadow.okhttp3.Response
import com.sendbird.android.shadow.okhttp3.WebSocket
import com.sendbird.android.shadow.okhttp3.WebSocketListener
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The WebSocket connection: login (LOGI), commands out, events in, reconnects after a drop.
 * Connect, disconnect and reconnect run one at a time; events are handed on in arrival order.
 */
internal object SocketManager {
    private const val LOGIN_TIMEOUT_MS = 10_000L
    /**
     * Reconnect sleeps RECONNECT_DELAY_MS times the try number between tries: 500 ms after try 1,
     * 1000 ms after try 2, and none after try 3, so 1.5 s of sleep in all.
     */
    private const val RECONNECT_TRIES = 3
    private const val RECONNECT_DELAY_MS = 500L

    private val client = OkHttpClient()
    private val connectionExecutor = Executors.newSingleThreadExecutor()
    /**
     * Events get their own single thread, so they stay in order and never wait behind a login that
     * is blocked waiting for LOGI.
     */
    private val eventExecutor = Executors.newSingleThreadExecutor()
    private val connectionHandlers = ConcurrentHashMap<String, SendBird.ConnectionHandler>()

    // The logged-in socket; whoever swaps it out owns its closing, so only a drop of this one reconnects.
    private val socket = AtomicReference<WebSocket?>()

    // Bumped by connect and disconnect: a reconnect loop of an older session stops.
    private val session = AtomicInteger()

    /**
     * Credentials of the last connect, reused by each reconnect try; disconnect clears them, so a
     * queued reconnect returns at once.
     */
    @Volatile
    private var userId: String? = null

    @Volatile
    private var accessToken: String? = null

    @JvmStatic
    fun getInstance(): SocketManager = this

    fun addInternalConnectionHandler(id: String, handler: SendBird.ConnectionHandler) {
        connectionHandlers[id] = handler
    }

    fun removeInternalConnectionHandler(id: String) {
        connectionHandlers.remove(id)
    }

    fun connect(userId: String, accessToken: String?, handler: SendBird.ConnectHandler?) {
        // Bumped before queueing, so a reconnect loop that is already running stops at its next
        // check and does not go on logging in as the old user.
        session.incrementAndGet()
        connectionExecutor.execute {
            this.userId = userId
            this.accessToken = accessToken
            // closeSocket empties `socket` first, so the old socket's close callbacks fail the
            // compareAndSet in onDropped and start no reconnect.
            closeSocket()
            var user: User? = null
            var error: SendBirdException? = null
            try {
                user = login(userId, accessToken)
            } catch (e: SendBirdException) {
                error = e
            }
            SendBird.runOnUIThread { handler?.onConnected(user, error) }
        }
    }

    fun disconnect(handler: SendBird.DisconnectHandler?) {
        session.incrementAndGet()
        connectionExecutor.execute {
            userId = null
            accessToken = null
            closeSocket()
            SendBird.setCurrentUser(null)
            APIClient.getInstance().setSessionKey(null)
            MessageAutoResender.onDisconnected()
            ChannelSyncManager.dispose()
            MessageSyncManager.stop()
            SendBird.runOnUIThread { handler?.onDisconnected() }
        }
    }

    /**
     * Reconnects with the last user: onReconnectStarted, a few tries, then onReconnectSucceeded or onReconnectFailed.
     */
    fun reconnect() {
        connectionExecutor.execute {
            val userId = userId ?: return@execute
            // Captured once. If a connect or disconnect changes it during the loop, the loop
            // returns with no further broadcast, even though onReconnectStarted was already sent.
            val current = session.get()
            closeSocket()
            MessageAutoResender.onDisconnected()
            broadcast { it.onReconnectStarted() }
            for (attempt in 1..RECONNECT_TRIES) {
                if (session.get() != current) return@execute
                try {
                    login(userId, accessToken)
                    broadcast { it.onReconnectSucceeded() }
                    return@execute
                } catch (e: SendBirdException) {
                    Logger.w("reconnect try $attempt failed: ${e.message}")
                }
                // The sleep holds connectionExecutor, so a queued connect or disconnect waits for
                // it; the session check then ends the loop.
                if (attempt < RECONNECT_TRIES) Thread.sleep(RECONNECT_DELAY_MS * attempt)
            }
            broadcast { it.onReconnectFailed() }
        }
    }

    fun sendCommand(command: Command, handler: Command.SendCommandHandler?) {
        // True only if a socket is set and OkHttp accepted the text for sending. The handler is
        // called on the caller's thread, not the UI thread.
        val sent = socket.get()?.send(command.encode()) == true
        handler?.onResult(command, sent, if (sent) null else SendBirdException("Failed to send ${command.type}.", 800200))
    }

    /**
     * Opens a socket and waits for LOGI; on success applies the login and starts the syncs.
     */
    private fun login(userId: String, accessToken: String?): User {
        val listener = Listener()
        val ws: WebSocket
        val logi: JsonObject
        try {
            val url = SendBird.getWsUrl() + "?user_id=" + encode(userId) + "&access_token=" + encode(accessToken) +
                "&app_id=" + encode(SendBird.getApplicationId())
            ws = client.newWebSocket(Request.Builder().url(url).build(), listener)
            logi = try {
                listener.login.get(LOGIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                ws.cancel()
                // Unwraps the ExecutionException, so a SendBirdException from onDropped is
                // rethrown as is by the outer catch. A timeout or any other failure becomes code
                // 800120.
                throw (if (e is ExecutionException) e.cause else e) ?: e
            }
        } catch (e: SendBirdException) {
            throw e
        } catch (e: Exception) {
            throw SendBirdException("Connection failed: $e", 800120)
        }
        // A LOGI frame with error true is a rejected login. Its message and code are passed on,
        // with "Login failed." and 0 as defaults.
        if (logi.has("error") && logi["error"].asBoolean) {
            ws.cancel()
            throw SendBirdException(logi["message"]?.asString ?: "Login failed.", logi["code"]?.asInt ?: 0)
        }

        val user = User(logi)
        SendBird.setCurrentUser(user)
        APIClient.getInstance().setSessionKey(logi["key"]?.asString)
        Connection.onLogin(logi)
        // The socket is published only after the login state is applied. A drop before this point
        // found `socket` not holding ws and so started no reconnect; this check fails the login
        // instead. compareAndSet lets only one of this line and onDropped claim the socket.
        socket.set(ws)
        if (listener.closed && socket.compareAndSet(ws, null)) {
            throw SendBirdException("Connection closed.", 800120)
        }

        MessageSyncManager.start()
        ChannelSyncManager.syncChannels()
        MessageAutoResender.onConnected()
        return user
    }

    private fun closeSocket() {
        socket.getAndSet(null)?.close(1000, null)
    }

    private fun encode(value: String?) = URLEncoder.encode(value.orEmpty(), "UTF-8")

    private fun broadcast(block: NonNullRunnable<SendBird.ConnectionHandler>) {
        val handlers = connectionHandlers.values.toList()
        SendBird.runOnUIThread { handlers.forEach { block.run(it) } }
    }

    private class Listener : WebSocketListener() {
        val login = CompletableFuture<JsonObject>()

        @Volatile
        var closed = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that do not parse are dropped. Only the first LOGI completes the login
            // future; a later LOGI takes the event path like any other frame.
            val command = Command.parse(text) ?: return
            if (command.type == "LOGI" && !login.isDone) {
                login.complete(command.body)
            } else {
                eventExecutor.execute { EventController.getInstance().onEvent(command) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onDropped(webSocket, "closed by server ($code)")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onDropped(webSocket, "closed ($code)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onDropped(webSocket, t.toString())
        }

        private fun onDropped(webSocket: WebSocket, reason: String) {
            // Can run twice for one socket, from onClosing and then from onClosed. Completing an
            // already completed future does nothing, and compareAndSet succeeds once, so a socket
            // starts at most one reconnect.
            closed = true
            login.completeExceptionally(SendBirdException("Connection $reason", 800120))
            if (socket.compareAndSet(webSocket, null)) {
                Logger.w("connection dropped: $reason")
                reconnect()
            }
        }
    }
}
