/*
 * Keeps a device connected to a gateway over HTTP and exposes the link as a state flow plus a
 * shared flow of incoming frames. start launches connectLoop, which checks gateway health with
 * jittered exponential backoff, publishes a provisional Connected state and then hands over to
 * runConnectLoop; httpReceiveLoop reads the server event stream and falls back to long polling
 * after two stream failures. Outgoing frames are posted asynchronously under ids from one shared
 * counter, and most send methods require a Connected state first. The HttpGateway is built lazily,
 * cached in http and reused until stop clears it.
 */
package iris.net

import iris.data.SecureStore
import iris.protocol.ChannelInfo
import iris.protocol.Frame
import iris.protocol.HelloAckPayload
import iris.protocol.ServerCaps
import iris.protocol.messageSendFrame
import iris.protocol.syncFrame
import iris.util.IrisLog
import iris.util.nowMillis
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/** Transport for the gateway wire protocol over HTTP. */
class GatewayClient(
    private val scope: CoroutineScope,
    internal val store: SecureStore,
) {
    /**
     * Lifecycle seen by observers; AuthFailed and TlsConfirmRequired end connectLoop and stay
     * until stop, start or restart.
     */
    sealed interface State {
        data object Disconnected : State
        data object Connecting : State
        data object Reconnecting : State       // had a session, lost it, retrying
        data class Connected(
            val caps: ServerCaps,
            val channels: List<ChannelInfo>,
            val lastPushedCursor: Long = 0,
        ) : State
        data class AuthFailed(val message: String) : State
        data class TlsConfirmRequired(val fingerprint: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Disconnected)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Holds up to 128 unconsumed frames for slow collectors; once full, emitHttpFrame's tryEmit
     * fails and the frame is dropped rather than suspending the reader.
     */
    private val _events = MutableSharedFlow<Frame>(extraBufferCapacity = 128)
    val events: SharedFlow<Frame> = _events.asSharedFlow()

    /**
     * Invoked with each Connected state built from a hello ack or restored after a stream
     * recovery.
     */
    var onHelloAck: ((State.Connected) -> Unit)? = null

    val serverUrl: String get() = store.serverUrl

    /**
     * The fingerprint lambda reads the store each time it is called, so a fingerprint saved after
     * a TlsConfirmRequired applies on the next connection without rebuilding the client.
     */
    private val pinningTm = PinningTrustManager { store.pinnedCertFingerprint }
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .sslSocketFactory(pinningSslSocketFactory(pinningTm), pinningTm)
        .build()

    /**
     * Last hello ack, used to rebuild Connected with real caps and channels after a reconnect
     * instead of empty defaults.
     */
    @Volatile private var lastAck: HelloAckPayload? = null

    @Volatile private var wakeRequested = false
    /**
     * Has no effect while connected; otherwise it resets the backoff exponent and interrupts a
     * pending backoffOrWake within one 500 ms tick.
     */
    fun poke() {
        if (_state.value is State.Connected) return
        attempt = 0
        wakeRequested = true
    }

    private var hasConnected = false
    @Volatile private var attempt = 0
    private var connectJob: Job? = null

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (connectJob?.isActive == true) return
        attempt = 0
        hasConnected = false
        connectJob = scope.launch { connectLoop() }
    }

    /**
     * Dropping the cached gateway makes the next start build a new one from the current server URL
     * and tokens.
     */
    fun stop() {
        connectJob?.cancel(); connectJob = null
        _state.value = State.Disconnected
        http?.close(); http = null
        httpCursor = 0; sseFailures = 0; usingLongPoll = false
        lastAck = null
    }

    fun restart() { stop(); start() }

    /**
     * Exits when credentials are missing or when the inner loop ends in AuthFailed or
     * TlsConfirmRequired; any other ending loops back and reconnects.
     */
    private suspend fun connectLoop() {
        while (currentCoroutineContext().isActive) {
            val url = store.serverUrl.trim()
            // The device token wins; the other stored token is only used while the device token is
            // blank.
            val token = store.deviceToken.ifBlank { store.token }
            if (url.isBlank() || token.isNullOrBlank()) {
                _state.value = State.Disconnected
                return
            }
            // Reconnecting is only shown once a health check has succeeded in this start cycle.
            _state.value = if (hasConnected) State.Reconnecting else State.Connecting

            val gw = httpGateway() ?: continue
            val healthy = try { gw.health() } catch (e: Exception) {
                // A certificate that needs user confirmation stops the loop for good instead of
                // retrying.
                if (failTls(e)) return
                false
            }
            if (!healthy) {
                attempt++
                backoffOrWake(backoffMs(attempt)); continue
            }
            attempt = 0
            hasConnected = true
            sseFailures = 0; usingLongPoll = false
            // Resume from the persisted sync cursor, not from where the last stream stopped.
            httpCursor = store.syncCursor
            lastFrameMs = nowMs()
            val prev = lastAck
            // Placeholder, with the last hello ack's caps and channels, until the hello ack on the
            // event stream supplies the real ones.
            _state.value = State.Connected(prev?.serverCaps ?: ServerCaps(), prev?.channels ?: emptyList(),
                prev?.lastPushedCursor ?: 0)
            // coroutineScope does not return until every child launched inside runConnectLoop has
            // finished, so the state check below sees the final outcome.
            coroutineScope {
                runConnectLoop(this, gw)
            }
            val s = _state.value
            if (s is State.AuthFailed || s is State.TlsConfirmRequired) return
        }
    }

    @Volatile internal var lastFrameMs = 0L

    companion object {
        const val STALE_STREAM_TIMEOUT_MS = 180_000L
    }

    private var http: HttpGateway? = null
    @Volatile private var httpCursor = 0L
    private var sseFailures = 0
    private var usingLongPoll = false

    /**
     * Synchronized so concurrent callers share one cached instance; the token lambda reads the
     * store on each call, so a device token saved by onHttpHello is picked up without rebuilding.
     */
    private fun httpGateway(): HttpGateway? = synchronized(this) {
        val url = store.serverUrl.trim()
        val token = store.deviceToken.ifBlank { store.token }
        if (url.isBlank() || token.isNullOrBlank()) {
            null
        } else {
            http ?: HttpGateway(client, HttpGateway.deriveHttpUrl(url), { store.deviceToken.ifBlank { store.token } }, store.deviceId, store.deviceName,
                fcmToken = { store.fcmToken.takeIf { it.isNotBlank() } },
                ntfyTopic = { store.ntfyTopic.takeIf { it.isNotBlank() } },
                ).also { http = it }
        }
    }

    /**
     * Backoff for this loop doubles from 1 s up to 15 s (1, 2, 4, 8, 15, 15 s) and resets only
     * after a clean stream end.
     */
    internal suspend fun httpReceiveLoop(gw: HttpGateway) {
        try {
            var backoff = 1_000L
            while (currentCoroutineContext().isActive) {
                if (usingLongPoll) {
                    try {
                        val page = gw.poll(httpCursor)
                        for (f in page.frames) emitHttpFrame(f)
                        // The cursor only moves forward, so an older page can never rewind it.
                        if (page.cursor > httpCursor) httpCursor = page.cursor
                        restoreConnected()
                    } catch (e: HttpGateway.HttpAuthException) {
                        // Rethrown past the generic handler so the outer catch turns it into
                        // AuthFailed and ends the loop.
                        throw e
                    } catch (e: Exception) {
                        if (failTls(e)) return
                        markStreamLost()
                        IrisLog.w("http poll failed: ${e.message}")
                        delay(backoff); backoff = minOf(backoff * 2, 15_000L)
                    }
                } else {
                    try {
                        gw.events(
                            cursor = httpCursor,
                            onHello = { ack -> onHttpHello(ack) },
                            onFrame = { f -> emitHttpFrame(f) },
                            onCursor = { seq -> if (seq > httpCursor) httpCursor = seq },
                            onKeepAlive = { lastFrameMs = nowMs() },
                        )
                        // Stream ended cleanly; reset the backoff and reopen after a second.
                        backoff = 1_000L
                        // A short pause stops a server that closes the stream at once from causing
                        // a tight reconnect loop.
                        delay(1_000)
                    } catch (e: HttpGateway.HttpAuthException) {
                        throw e
                    } catch (e: Exception) {
                        if (failTls(e)) return
                        sseFailures++
                        markStreamLost()
                        // The first failure retries the stream after a backoff; the second
                        // switches to long polling at once, and the mode stays in place until stop
                        // or the next successful health check.
                        if (sseFailures >= 2) {
                            usingLongPoll = true
                        } else {
                            IrisLog.w("sse read failed: ${e.message}")
                            delay(backoff); backoff = minOf(backoff * 2, 15_000L)
                        }
                    }
                }
            }
        } catch (e: HttpGateway.HttpAuthException) {
            _state.value = State.AuthFailed("gateway rejected the pairing token (HTTP 401)")
        }
    }

    private fun onHttpHello(ack: HelloAckPayload) {
        lastAck = ack
        // Persists a token issued by the gateway so httpGateway's token lambda sends it on later
        // requests.
        if (ack.deviceToken.isNotBlank() && ack.deviceToken != store.deviceToken) {
            store.deviceToken = ack.deviceToken
        }
        val connected = State.Connected(ack.serverCaps, ack.channels, ack.lastPushedCursor)
        _state.value = connected
        val cursor = store.syncCursor
        // When the server is ahead, a sync is requested from the local cursor; for example local
        // 40 and server 55 posts a sync frame with cursor 40.
        if (cursor < ack.syncCursor) {
            val id = nextId()
            scope.launch { httpGateway()?.postFrame(syncFrame(id, cursor)) }
        }
        onHelloAck?.invoke(connected)
    }

    private fun markStreamLost() {
        val cur = _state.value
        // Only a live session is downgraded, so AuthFailed or TlsConfirmRequired is never
        // overwritten here.
        if (cur is State.Connected) _state.value = State.Reconnecting
    }

    private fun restoreConnected() {
        // Only a session that was downgraded by markStreamLost is restored; without a stored ack
        // it comes back with default caps and no channels.
        if (_state.value is State.Reconnecting) {
            val a = lastAck
            val s = if (a != null) State.Connected(a.serverCaps, a.channels, a.lastPushedCursor)
                    else State.Connected(ServerCaps(), emptyList())
            _state.value = s
            onHelloAck?.invoke(s)
        }
    }

    private fun emitHttpFrame(frame: Frame) {
        // Every delivered frame refreshes lastFrameMs, just as stream keepalives do.
        lastFrameMs = nowMs()
        if (!_events.tryEmit(frame)) {
            // A frame dropped here is lost; surface it in the log.
            IrisLog.e("events buffer full — dropped frame ${frame.type} (id=${frame.id})")
        }
    }

    private fun handlePostResult(res: HttpGateway.PostResult?) {
        // A frame returned in the POST response goes to the same event flow as pushed frames.
        res?.frame?.let { emitHttpFrame(it) }
        if (res?.status == 401) {
            _state.value = State.AuthFailed("gateway rejected the pairing token (HTTP 401)")
        }
    }

    internal fun failTls(e: Exception): Boolean {
        // A null result means the error is unrelated to the certificate, so the caller handles it
        // as an ordinary failure.
        val required = tlsFingerprintRequired(e) ?: return false
        IrisLog.w("tls: untrusted gateway certificate (fingerprint ${required.fingerprint})")
        _state.value = State.TlsConfirmRequired(required.fingerprint)
        return true
    }

    private var nextRequestId = 1
    /**
     * One counter for sync, message and generic frames, so ids never repeat within this instance.
     */
    private fun nextId(): Int = synchronized(this) { nextRequestId++ }

    fun sendMessage(
        chatId: String,
        text: String,
        threadId: String? = null,
        mediaRefs: List<String> = emptyList(),
        autoThread: Boolean = false,
        onResult: ((Int) -> Unit)? = null,
    ) {
        // A status of 0 means nothing was sent, either because the state is not Connected or
        // because no gateway could be built.
        if (_state.value !is State.Connected) { onResult?.invoke(0); return }
        // Returns immediately; the POST runs asynchronously and reports its status to onResult.
        val id = nextId()
        scope.launch {
            val status = httpGateway()?.postFrame(
                messageSendFrame(id, chatId, text, threadId, mediaRefs, autoThread)
            )?.also(::handlePostResult)?.status

            onResult?.invoke(status ?: 0)
        }
    }

    suspend fun uploadMedia(
        path: String,
        mime: String,
        kind: String,
        filename: String,
        mediaRef: String,
    ): Result<String> {
        // Works in any state as long as credentials exist, unlike the send methods.
        val gw = httpGateway() ?: return Result.failure(
            IllegalStateException("not connected")
        )
        return gw.uploadMedia(path, mime, kind, filename, mediaRef)
    }

    // Serializes media pulls.
    private val pullMutex = Mutex()

    suspend fun pullMedia(mediaId: String, onChunk: suspend (ByteArray) -> Unit): Result<Unit> =
        pullMutex.withLock {
            // This return leaves pullMedia with the lock released, since withLock is inline.
            val gw = httpGateway() ?: return Result.failure(IllegalStateException("not connected"))
            gw.pullMedia(mediaId) { onChunk(it) }
        }

    /** Sends a frame under a fresh id. Returns the id, or -1 when not connected. */
    fun sendFrame(frame: Frame): Int {
        if (_state.value !is State.Connected) return -1
        val id = nextId()
        scope.launch {
            handlePostResult(httpGateway()?.postFrame(frame.copy(id = id)))
        }
        return id
    }

    /**
     * Reports success only after the event stream delivers a hello, not merely after the health
     * check passes.
     */
    suspend fun testHello(url: String, token: String): Result<Unit> {
        // A separate gateway, so testing does not replace or disturb the live connection. It
        // authenticates with the token under test (saving the pairing clears the device token).
        val testGw = HttpGateway(
            client,
            HttpGateway.deriveHttpUrl(url),
            { token }, store.deviceId, store.deviceName,
            fcmToken = { store.fcmToken.takeIf { it.isNotBlank() } },
            ntfyTopic = { store.ntfyTopic.takeIf { it.isNotBlank() } },
        )
        return try {
            if (!testGw.health()) return Result.failure(IllegalStateException("gateway unreachable"))
            val completable = CompletableDeferred<Unit>()
            // Runs in the client scope, so the finally block below must cancel it on every exit
            // path.
            val testJob = scope.launch {
                try {
                    testGw.events(
                        cursor = 0L,
                        onHello = { completable.complete(Unit) },
                        onFrame = {},
                        onCursor = {},
                        onKeepAlive = {},
                    )
                } catch (e: Exception) {
                    completable.completeExceptionally(e)
                }
            }
            try {
                // withTimeoutOrNull yields null after 10 s, which becomes the timeout failure.
                withTimeoutOrNull(10_000) { completable.await() }
                    ?: return Result.failure(IllegalStateException("timeout opening the event stream"))
                Result.success(Unit)
            } catch (e: HttpGateway.HttpAuthException) {
                Result.failure(IllegalStateException("unauthorized — check the pairing token"))
            } catch (e: CancellationException) {
                // Cancellation of the caller is rethrown instead of being wrapped in a Result.
                throw e
            } catch (e: Exception) {
                val required = tlsFingerprintRequired(e)
                // A certificate error is returned as its own exception so the caller can offer the
                // fingerprint for confirmation.
                Result.failure(required ?: IllegalStateException("connection failed: ${e.message}"))
            } finally {
                testJob.cancel()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(tlsFingerprintRequired(e) ?: e)
        }
    }

    /**
     * Sleeps in ticks of at most 500 ms and checks wakeRequested after each one; 2300 ms, for
     * example, is four 500 ms ticks and one of 300 ms.
     */
    private suspend fun backoffOrWake(ms: Long) {
        var remaining = ms
        while (remaining > 0 && currentCoroutineContext().isActive) {
            val tick = minOf(remaining, 500L)
            delay(tick); remaining -= tick
            if (wakeRequested) { wakeRequested = false; return }
        }
    }

    private fun backoffMs(attempt: Int): Long {
        // The exponent is capped at 5: attempt 0 gives 1 s, 1 gives 2 s, 3 gives 8 s, and 5 or
        // more gives 32 s, which is then cut to 30 s.
        val base = (1L shl minOf(attempt, 5)) * 1000L
        val capped = minOf(base, 30_000L)
        // Adds 0 to 499 ms of random jitter, so attempt 2 waits between 4000 and 4499 ms.
        return capped + Random.nextLong(0, 500)
    }

    internal fun nowMs(): Long = nowMillis()
}
