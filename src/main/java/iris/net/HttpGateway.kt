package iris.net

import iris.media.Sha256
import iris.media.isValidMediaId
import iris.protocol.ErrorPayload
import iris.protocol.Frame
import iris.protocol.HelloAckPayload
import iris.protocol.IrisJson
import iris.protocol.MediaUploadAckPayload
import iris.util.IrisLog
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP transport to the PC.
 *
 * POST /v1/frame  → Frame body, Bearer auth, may answer with a Frame body.
 * GET  /v1/events → SSE; data lines carry Frame JSON, `hello` carries HelloAck,
 *                   `id:` carries the event cursor (our resume point).
 * GET  /v1/poll   → long-poll alternative to the SSE stream.
 * /v1/media       → attachment upload and pull.
 * GET  /v1/health → 200 when the PC answers.
 */
class HttpGateway(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val token: () -> String?,
    private val deviceId: String,
    private val deviceName: String? = null,
    private val fcmToken: () -> String? = { null },
    private val ntfyTopic: () -> String? = { null },
) {
    // Dedicated clients (own dispatcher + pool) so each can be shut down independently.
    private val healthClient: OkHttpClient =
        client.newBuilder()
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool())
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()

    // A read timeout of 0 disables it and no call timeout is set, so the stream can stay open
    // indefinitely. Liveness depends on keepalive comments reaching onKeepAlive.
    private val streamClient: OkHttpClient =
        client.newBuilder()
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool())
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

    // Each long-poll is bounded to 8 s without data and 10 s in total.
    private val pollClient: OkHttpClient =
        client.newBuilder()
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool())
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()

    private val mediaClient: OkHttpClient =
        client.newBuilder()
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool())
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    // All dispatchers are shut down first, then all pools are evicted. The caller-supplied client
    // used by postFrame is left open.
    fun close() {
        val clients = listOf(healthClient, streamClient, pollClient, mediaClient)
        for (c in clients) {
            c.dispatcher.executorService.shutdown()
        }
        for (c in clients) {
            c.connectionPool.evictAll()
        }
    }

    // The headers are built fresh for every request, so a changed token, FCM token or ntfy topic
    // takes effect on the next call.
    private fun authHeaders(): Headers =
        // Optional identity headers are only sent when they are non-blank.
        Headers.Builder()
            .add("Authorization", "Bearer ${token()}")
            .add("X-Iris-Device", deviceId)
            .apply {
                deviceName?.takeIf(String::isNotBlank)?.let { add("X-Iris-Device-Name", it) }
                fcmToken()?.takeIf(String::isNotBlank)?.let { add("X-Iris-Fcm-Token", it) }
                ntfyTopic()?.takeIf(String::isNotBlank)?.let { add("X-Iris-Ntfy-Topic", it) }
                add("X-Iris-App-Version", "0.1.3")
            }
            .build()

    /**
     * Liveness probe: true when the PC answers 200. Sent without auth headers;
     * throws on transport failure.
     */
    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl/v1/health").build()
        healthClient.newCall(req).execute().use { resp ->
            resp.body?.close()
            resp.code == 200
        }
    }

    /** POST a Frame. Transport failures are logged and reported as a failed [PostResult] with status 0. */
    suspend fun postFrame(frame: Frame): PostResult =
        withContext(Dispatchers.IO) {
            val body = IrisJson.instance.encodeToString(Frame.serializer(), frame)
            val req = Request.Builder()
                .url("$baseUrl/v1/frame")
                .headers(authHeaders())
                .post(body.toRequestBody(JSON))
                .build()
            try {
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // A body that is not a Frame gives frame = null. ok reflects only the HTTP
                    // status.
                    val echoed = parseFrame(text)
                    PostResult(ok = resp.isSuccessful, status = resp.code, frame = echoed)
                }
            } catch (e: Exception) {
                // DNS/connect/timeout failures are reported, not thrown.
                IrisLog.w("postFrame ${frame.type} failed: ${e.message}")
                // Status 0 means no HTTP response was received.
                PostResult(ok = false, status = 0, frame = null)
            }
        }

    /**
     * Stream SSE events until the connection drops (throws) or is closed.
     * [onOpen] fires once the stream is open, [onHello] for the hello frame,
     * [onFrame] for every other frame, [onCursor] with each `id:` line (only
     * called with a parsed value), [onKeepAlive] on SSE comment lines
     * (`: keepalive`).
     */
    suspend fun events(
        cursor: Long,
        onOpen: (() -> Unit)? = null,
        onHello: (HelloAckPayload) -> Unit,
        onFrame: (Frame) -> Unit,
        onCursor: (Long) -> Unit,
        onKeepAlive: (() -> Unit)? = null,
    ): Unit = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/v1/events?cursor=$cursor")
            .headers(authHeaders())
            .build()
        streamClient.newCall(req).execute().use { resp ->
            // Distinct typed exception so callers can tell an auth rejection
            // apart from ordinary transport failures.
            if (resp.code == 401) throw HttpAuthException()
            if (!resp.isSuccessful) throw IOException("SSE open failed: HTTP ${resp.code}")
            // onOpen fires only after a 2xx status and before any body is read.
            onOpen?.invoke()
            val source = resp.body?.source() ?: throw IOException("empty SSE body")
            var eventName: String? = null
            val dataLines = ArrayList<String>()
            while (true) {
                // On EOF the function returns normally instead of throwing. Any data lines not yet
                // ended by a blank line are dropped, because events are only dispatched on a blank
                // line.
                val line = source.readUtf8Line() ?: break // EOF: clean close
                if (line.isEmpty()) {
                    // event boundary
                    if (dataLines.isNotEmpty()) {
                        val json = dataLines.joinToString("\n")
                        try {
                            val frame = IrisJson.instance.decodeFromString(Frame.serializer(), json)
                            if (eventName == "hello") {
                                // A hello event always reaches onHello. A payload that fails to
                                // decode is replaced by a default HelloAckPayload().
                                onHello(
                                    try {
                                        IrisJson.instance.decodeFromString(HelloAckPayload.serializer(), frame.payload.toString())
                                    } catch (e: Exception) {
                                        null
                                    } ?: HelloAckPayload(),
                                )
                            } else {
                                onFrame(frame)
                            }
                        } catch (e: Exception) {
                            // A frame that fails to decode is logged and skipped.
                            IrisLog.e("sse frame decode failed: $e :: ${json.take(120)}")
                        }
                    }
                    // The reset runs after every blank line, even when no data was buffered, so an
                    // event name never carries over into the next event.
                    dataLines.clear()
                    eventName = null
                } else if (line.startsWith(":")) {
                    // SSE comment (": keepalive") — connection is provably alive.
                    onKeepAlive?.invoke()
                } else if (line.startsWith("id:")) {
                    // This fires as soon as the id line is read. If the id precedes the event's
                    // blank line, the cursor advances before that event reaches onHello or
                    // onFrame. An id that does not parse as a Long is ignored.
                    line.removePrefix("id:").trim().toLongOrNull()?.let(onCursor)
                } else if (line.startsWith("event:")) {
                    eventName = line.removePrefix("event:").trim()
                } else if (line.startsWith("data:")) {
                    // Only one leading space is stripped, so any further spaces are part of the
                    // data. Several data lines are joined with "\n" when the event is dispatched.
                    dataLines.add(line.removePrefix("data:").removePrefix(" "))
                }
            }
        }
    }

    /**
     * Long-poll for frames after [cursor]. Returns the server's next cursor
     * (or [cursor] when none is given) and every frame that decodes.
     */
    suspend fun poll(cursor: Long): PollResult =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/v1/poll?cursor=$cursor")
                .headers(authHeaders())
                .build()
            pollClient.newCall(req).execute().use { resp ->
                if (resp.code == 401) throw HttpAuthException()
                if (!resp.isSuccessful) throw IOException("poll failed: HTTP ${resp.code}")
                // A body that is not a JSON object throws out of poll rather than returning an
                // empty result.
                val root = IrisJson.instance.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
                // The cursor may arrive as a JSON string or a number. If it is missing or not a
                // Long, the caller's cursor is kept, so a bad reply never moves the resume point.
                val nextCursor = root["cursor"]?.jsonPrimitive?.content?.toLongOrNull() ?: cursor
                val frames = root["frames"]?.jsonArray
                    .orEmpty()
                    .mapNotNull { element ->
                        try {
                            // Frames that fail to decode are dropped one by one, while the cursor
                            // still advances past them.
                            IrisJson.instance.decodeFromJsonElement(Frame.serializer(), element)
                        } catch (e: Exception) {
                            null
                        }
                    }
                PollResult(cursor = nextCursor, frames = frames)
            }
        }

    /**
     * Upload one local file to the PC. Its SHA-256 is computed in a first
     * pass and sent along as a header.
     */
    suspend fun uploadMedia(
        path: String,
        mime: String,
        kind: String,
        filename: String,
        mediaRef: String,
    ): Result<String> =
        withContext(Dispatchers.IO) {
            val file = File(path)
            // A missing, non-regular or zero-length file is rejected before any hashing or
            // request.
            if (!file.isFile || file.length() <= 0L) {
                return@withContext Result.failure(IllegalStateException("empty file"))
            }
            // One streaming pass computes the digest without loading the whole
            // file into memory.
            val digest = Sha256()
            // The hash comes from this read and the body from a second read by asRequestBody, so
            // the file must stay unchanged until the upload finishes or the header will not match
            // the bytes sent.
            file.inputStream().use { input ->
                val buffer = ByteArray(MEDIA_CHUNK_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            val req = Request.Builder()
                .url("$baseUrl/v1/media")
                .headers(
                    authHeaders()
                        .newBuilder()
                        .add("X-Iris-Media-Ref", mediaRef)
                        .add("X-Iris-Media-Kind", kind)
                        .add("X-Iris-Media-Filename", filename)
                        .add("X-Iris-Media-Sha256", digest.hex())
                        .build(),
                )
                .post(file.asRequestBody(mime.toMediaType()))
                .build()
            try {
                mediaClient.newCall(req).execute().use { resp ->
                    val frame = parseFrame(resp.body?.string().orEmpty())
                    if (resp.isSuccessful) {
                        val ack =
                            frame
                                ?.let {
                                    try {
                                        IrisJson.instance.decodeFromString(
                                            MediaUploadAckPayload.serializer(),
                                            it.payload.toString(),
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                        // Success needs both a 2xx status and an ack with ok = true. The returned
                        // ref comes from the ack, not from the mediaRef argument.
                        if (ack?.ok == true) {
                            Result.success(ack.mediaRef)
                        } else {
                            Result.failure(IllegalStateException("upload rejected by server"))
                        }
                    } else {
                        val error =
                            frame
                                ?.let {
                                    try {
                                        IrisJson.instance.decodeFromString(
                                            ErrorPayload.serializer(),
                                            it.payload.toString(),
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                        // The server's error message is preferred; the HTTP status is used only
                        // when no ErrorPayload decodes.
                        Result.failure(IllegalStateException(error?.message ?: "upload failed: HTTP ${resp.code}"))
                    }
                }
            } catch (exc: Exception) {
                IrisLog.w("media upload failed: ${exc.message}")
                Result.failure(exc)
            }
        }

    suspend fun pullMedia(
        mediaId: String,
        onChunk: suspend (ByteArray) -> Unit,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The id is checked before it is inserted into the URL path.
            if (!isValidMediaId(mediaId)) {
                return@withContext Result.failure(IllegalStateException("invalid media id"))
            }
            val req =
                Request.Builder()
                    .url("$baseUrl/v1/media/$mediaId")
                    .headers(authHeaders())
                    .build()
            try {
                mediaClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val error =
                            parseFrame(resp.body?.string().orEmpty())
                                ?.let {
                                    try {
                                        IrisJson.instance.decodeFromString(
                                            ErrorPayload.serializer(),
                                            it.payload.toString(),
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                        return@withContext Result.failure(
                            IllegalStateException(error?.message ?: "pull failed: HTTP ${resp.code}"),
                        )
                    }
                    // Chunks are handed to onChunk as they arrive, so memory
                    // stays bounded.
                    try {
                        resp.body?.source()?.let { source ->
                            val buffer = ByteArray(MEDIA_CHUNK_BYTES)
                            while (true) {
                                val read = source.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                // The buffer is reused, so each chunk is copied. onChunk gets its
                                // own array holding exactly `read` bytes.
                                onChunk(buffer.copyOfRange(0, read))
                            }
                        } ?: throw IOException("empty body")
                        Result.success(Unit)
                    } catch (exc: Exception) {
                        // Chunks already delivered stay delivered. A failure here, including one
                        // thrown by onChunk, happens after partial output.
                        Result.failure(exc)
                    }
                }
            } catch (exc: Exception) {
                IrisLog.w("media pull failed: ${exc.message}")
                Result.failure(exc)
            }
        }

    /** Thrown by [events] and [poll] on 401 — distinct so it can be told from transport failures. */
    class HttpAuthException : IOException("unauthorized (HTTP 401)")

    data class PostResult(val ok: Boolean, val status: Int, val frame: Frame?)

    data class PollResult(val cursor: Long, val frames: List<Frame>)

    // Any parse failure, including a body that is not an object, yields null instead of throwing.
    private fun parseFrame(body: String): Frame? =
        try {
            // Defensive: only treat the response as a Frame if it looks like a
            // real envelope (object with a "type"). A proxy's status page or
            // placeholder must not crash the data path.
            if (body.startsWith("{")) {
                val element = IrisJson.instance.parseToJsonElement(body)
                if (element.jsonObject.containsKey("type")) {
                    IrisJson.instance.decodeFromJsonElement(Frame.serializer(), element)
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

    companion object {
        val JSON = "application/json".toMediaType()

        // Files are streamed through a fixed buffer. Neither upload nor pull ever
        // holds the whole attachment in heap before it leaves or arrives.
        private const val MEDIA_CHUNK_BYTES = 256 * 1024
        /**
         * This is the port deriveHttpUrl always appends, whatever port the ws URL had.
         */
        const val DEFAULT_PORT = 8791

        /**
         * Derive http://host:PORT from the ws gateway URL the user typed,
         * e.g. ws://203.0.113.10:8790/ws -> http://203.0.113.10:8791.
         */
        fun deriveHttpUrl(wsUrl: String): String {
            val trimmed = wsUrl.trim()
            val (scheme, rest) =
                when {
                    trimmed.startsWith("wss://") -> "https" to trimmed.removePrefix("wss://")
                    trimmed.startsWith("ws://") -> "http" to trimmed.removePrefix("ws://")
                    else -> return trimmed
                }
            val authority = rest.substringBefore('/').substringBefore(':')
            return "$scheme://$authority:$DEFAULT_PORT"
        }
    }
}

// A call timeout of 0 disables the overall call limit; only the read timeout applies.
fun OkHttpClient.streamClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(45_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Poll reads give up after 40 s without data, 5 s sooner than stream reads.
 */
fun OkHttpClient.pollClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(40_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Health probes fail within 2 s in total, well inside the 10 s probe interval.
 */
fun OkHttpClient.healthClient(): OkHttpClient =
    newBuilder()
        .callTimeout(2_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Media transfers may take up to 5 minutes overall.
 */
fun OkHttpClient.mediaClient(): OkHttpClient =
    newBuilder().callTimeout(300_000, TimeUnit.MILLISECONDS).build()
