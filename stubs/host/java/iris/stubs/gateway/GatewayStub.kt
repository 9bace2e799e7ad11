// Stand-in for the self-hosted agent gateway (the PC-side server the app pairs with), which can't
// be had here. It speaks the gateway's HTTP protocol as the app's client speaks it (health, SSE
// event stream with hello ack and cursors, long poll, frames, media), keeps its state in memory and
// does a gateway's work short of the agent: the agent's reply is a plain echo of the user's text.
package iris.stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class GatewayStub(
    val token: String = "pair-token",
    private val requestedPort: Int = 0,
    val https: Boolean = false,
) {
    @Volatile var refuseSse = false
    @Volatile var streaming = true
    @Volatile var streamStepMs = 30L
    @Volatile var keepAliveMs = 15_000L
    @Volatile var pollWaitMs = 5_000L
    @Volatile var push = "fcm"
    @Volatile var ntfyServer = ""
    @Volatile var appVersion = "1.4.2"
    @Volatile var logFrames = false
    /** When set, a media download sends half its bytes, waits for this latch, then breaks off. */
    @Volatile var mediaStall: CountDownLatch? = null

    private class Blob(val bytes: ByteArray, val mime: String, val filename: String, val kind: String)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val log = ArrayList<JsonObject>()                  // frames with cursor = index + 1
    private val outbox = HashMap<String, ArrayDeque<JsonObject>>() // per-device direct frames (sync)
    private val msgs = ArrayList<JsonObject>()
    private val chans = ArrayList<JsonObject>()
    private val blobs = HashMap<String, Blob>()
    private val stopped = HashSet<String>()
    private val running = HashMap<String, String>()            // reply id -> chat id
    private val pickers = HashMap<String, Pair<String, String?>>()
    private val tokens = HashMap<String, String>()
    private val latest = HashMap<String, Int>()                // device -> its newest stream/poll
    private var seq = 0
    private var streams = 0
    private var model = "echo-1"
    private val models = listOf("echo-1", "echo-2")
    private val commands = listOf("help" to "List the commands", "model" to "Pick the agent's model")

    val frames: MutableList<JsonObject> = CopyOnWriteArrayList()
    val eventCursors: MutableList<Long> = CopyOnWriteArrayList()
    val pollCursors: MutableList<Long> = CopyOnWriteArrayList()
    val registrations: MutableList<JsonObject> = CopyOnWriteArrayList()
    fun frames(type: String) = frames.filter { it.s("type") == type }
    val messages: List<JsonObject> get() = lock.withLock { msgs.toList() }
    val channels: List<JsonObject> get() = lock.withLock { chans.toList() }
    val cursor: Long get() = lock.withLock { log.size.toLong() }
    val deviceTokens: Map<String, String> get() = lock.withLock { tokens.toMap() }
    fun media(id: String): ByteArray? = lock.withLock { blobs[id]?.bytes }

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val worker = Executors.newCachedThreadPool { r -> Thread(r, "gateway-agent").apply { isDaemon = true } }
    @Volatile private var epoch = 0
    var port = requestedPort
        private set
    val url: String get() = "${if (https) "https" else "http"}://127.0.0.1:$port"
    private val ssl: Pair<SSLContext, String>? by lazy { if (https) selfSigned() else null }
    val certFingerprint: String get() = ssl?.second ?: ""

    init {
        chans += channel("general", "General", default = true)
    }

    fun start(): GatewayStub {
        val addr = InetSocketAddress("127.0.0.1", port)
        val s = if (https) HttpsServer.create(addr, 50).also { it.httpsConfigurator = HttpsConfigurator(ssl!!.first) }
                else HttpServer.create(addr, 50)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "gateway-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) {
                runCatching { send(ex, 500, error("internal", e.toString())) }
            } finally { ex.close() }
        }
        s.start()
        port = s.address.port
        server = s
        return this
    }

    /** Ends the server and every open stream; state is kept and start() binds the same port again. */
    fun stop() {
        dropStreams()
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    fun dropStreams() = lock.withLock { epoch++; changed.signalAll() }

    fun emit(type: String, chatId: String? = null, threadId: String? = null, payload: JsonObject = JsonObject(emptyMap())): Long =
        lock.withLock {
            val c = log.size + 1L
            log += frame(type, chatId, threadId, payload, c)
            changed.signalAll()
            c
        }

    /** A live frame kept off the log (no cursor), as tool progress comes: only the devices seen so far get it. */
    fun emitLive(type: String, chatId: String? = null, threadId: String? = null, payload: JsonObject = JsonObject(emptyMap())) =
        lock.withLock {
            for (dev in latest.keys) outbox.getOrPut(dev) { ArrayDeque() } += frame(type, chatId, threadId, payload)
            changed.signalAll()
        }

    fun putMedia(bytes: ByteArray, mime: String, filename: String, kind: String = "document"): String {
        val id = "md" + hex(ByteArray(12).also { SecureRandom().nextBytes(it) })
        lock.withLock { blobs[id] = Blob(bytes, mime, filename, kind) }
        return id
    }

    fun offerMedia(chatId: String, bytes: ByteArray, mime: String, filename: String, kind: String = "document"): String {
        val id = putMedia(bytes, mime, filename, kind)
        emit("media.offer", chatId, null, mediaRef(id)!!)
        return id
    }

    // HTTP
    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/v1/health") return send(ex, 200, buildJsonObject { put("ok", true); put("version", appVersion) })
        if (path == "/stub/frame" && ex.requestMethod == "POST" && ex.remoteAddress.address.isLoopbackAddress) return stubFrame(ex)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || (bearer != token && bearer !in deviceTokens.values)) {
            return send(ex, 401, error("unauthorized", "unknown pairing or device token"))
        }
        val dev = ex.requestHeaders.getFirst("X-Iris-Device") ?: "anon"
        val get = ex.requestMethod == "GET"
        when {
            get && path == "/v1/events" -> events(ex, dev)
            get && path == "/v1/poll" -> poll(ex, dev)
            !get && path == "/v1/frame" -> {
                val f = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject
                frames += f
                if (logFrames) println("gateway <- $f")
                val (code, reply) = onFrame(dev, f)
                send(ex, code, reply ?: buildJsonObject { put("ok", true) })
            }
            !get && path == "/v1/media" -> upload(ex)
            get && path.startsWith("/v1/media/") -> {
                val b = lock.withLock { blobs[path.removePrefix("/v1/media/")] }
                    ?: return send(ex, 404, error("not_found", "no such media"))
                ex.responseHeaders.add("Content-Type", b.mime)
                ex.sendResponseHeaders(200, b.bytes.size.toLong())
                mediaStall?.let { ex.responseBody.write(b.bytes, 0, b.bytes.size / 2); ex.responseBody.flush(); it.await(); return }
                ex.responseBody.write(b.bytes)
            }
            else -> send(ex, 404, error("not_found", "no route ${ex.requestMethod} $path"))
        }
    }

    private fun cursorParam(ex: HttpExchange): Long =
        (ex.requestURI.rawQuery ?: "").split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "cursor" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8").toLongOrNull() } ?: 0L

    /** Opens a stream or poll for [dev]; a device's newest one supersedes (and ends) the older ones. */
    private fun open(dev: String): Pair<Int, Int> = lock.withLock {
        val me = ++streams
        latest[dev] = me
        changed.signalAll()
        me to epoch
    }

    /** Waits up to [ms] for frames after [after] or direct frames for [dev]; null once superseded or dropped. */
    private fun next(dev: String, after: Long, ms: Long, me: Pair<Int, Int>): List<JsonObject>? = lock.withLock {
        val from = after.coerceIn(0, log.size.toLong()).toInt()
        fun live() = latest[dev] == me.first && epoch == me.second
        if (log.size <= from && outbox[dev].isNullOrEmpty() && live()) changed.await(ms, TimeUnit.MILLISECONDS)
        if (!live()) null else log.subList(from.coerceAtMost(log.size), log.size).toList() + (outbox.remove(dev) ?: emptyList())
    }

    private fun events(ex: HttpExchange, dev: String) {
        if (refuseSse) return send(ex, 503, error("sse_refused", "event stream disabled"))
        var c = cursorParam(ex)
        eventCursors += c
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        val me = open(dev)
        try {
            out.write("event: hello\ndata: ${frame("hello.ack", null, null, hello(dev))}\n\n".toByteArray()); out.flush()
            while (true) {
                val batch = next(dev, c, keepAliveMs, me) ?: break
                if (batch.isEmpty()) out.write(": keepalive\n\n".toByteArray())
                for (f in batch) {
                    val fc = f["cursor"]?.jsonPrimitive?.longOrNull
                    if (fc != null && fc > c) c = fc
                    out.write(((if (fc != null) "id: $fc\n" else "") + "data: $f\n\n").toByteArray())
                }
                out.flush()
            }
        } catch (_: Exception) { /* client went away */ }
    }

    private fun poll(ex: HttpExchange, dev: String) {
        val c = cursorParam(ex)
        pollCursors += c
        val batch = next(dev, c, pollWaitMs, open(dev)) ?: emptyList()
        val top = batch.maxOfOrNull { it["cursor"]?.jsonPrimitive?.longOrNull ?: 0L } ?: 0L
        send(ex, 200, buildJsonObject { put("cursor", maxOf(c, top)); put("frames", JsonArray(batch)) })
    }

    /** A frame a person puts on the stream (start.sh): {"type", "chat_id", "thread_id", "payload"}, "live": true for one without cursor. */
    private fun stubFrame(ex: HttpExchange) {
        val f = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject
        val type = f.s("type") ?: return send(ex, 400, error("bad_frame", "a frame needs a type"))
        val payload = f["payload"] as? JsonObject ?: JsonObject(emptyMap())
        val live = f["live"] == JsonPrimitive(true)
        if (live) emitLive(type, f.s("chat_id"), f.s("thread_id"), payload)
        val cursor = if (live) null else emit(type, f.s("chat_id"), f.s("thread_id"), payload)
        send(ex, 200, buildJsonObject { put("ok", true); cursor?.let { put("cursor", it) } })
    }

    private fun upload(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val h = ex.requestHeaders
        val want = h.getFirst("X-Iris-Media-Sha256")?.lowercase()
        if (want != hex(MessageDigest.getInstance("SHA-256").digest(body))) {
            return send(ex, 400, error("digest_mismatch", "SHA-256 does not match the uploaded bytes"))
        }
        val id = putMedia(body, h.getFirst("Content-Type") ?: "application/octet-stream",
            h.getFirst("X-Iris-Media-Filename") ?: "file", h.getFirst("X-Iris-Media-Kind") ?: "document")
        send(ex, 200, frame("media.upload.ack", null, null, buildJsonObject { put("ok", true); put("media_ref", id) }))
    }

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // Frames
    private fun hello(dev: String) = lock.withLock {
        buildJsonObject {
            put("server_caps", buildJsonObject {
                put("streaming", streaming); put("reasoning", false); put("tools", true); put("media", true)
                put("search", true); put("commands_catalog", true); put("push", push)
                put("push_ntfy_server", ntfyServer); put("pickers", true); put("app_version", appVersion)
            })
            put("sync_cursor", log.size)
            put("channels", JsonArray(chans.toList()))
            put("last_pushed_cursor", 0)
            put("device_token", tokens.getOrPut(dev) { "dev-" + hex(ByteArray(16).also { SecureRandom().nextBytes(it) }) })
        }
    }

    /** Handles one posted frame; returns the HTTP status and the frame to answer with (null = plain ok). */
    private fun onFrame(dev: String, f: JsonObject): Pair<Int, JsonObject?> {
        val chat = f.s("chat_id")
        val th = f.s("thread_id")
        val p = f["payload"] as? JsonObject ?: JsonObject(emptyMap())
        val ok = 200 to null
        val type = f.s("type")
        return when (type) {
            "message.send" -> sendMessage(chat, th, p)
            "message.stop" -> lock.withLock {
                val id = p.s("message_id")
                if (id != null) stopped += id else stopped += running.filterValues { it == chat }.keys
                ok
            }
            "history" -> 200 to history(chat, th, p)
            "sync" -> lock.withLock {
                val from = (p["cursor"]?.jsonPrimitive?.longOrNull ?: 0L).coerceIn(0, log.size.toLong()).toInt()
                val q = outbox.getOrPut(dev) { ArrayDeque() }
                q += log.subList(from, log.size)
                q += frame("sync.done", null, null, buildJsonObject { put("cursor", log.size) })
                changed.signalAll()
                ok
            }
            "message.delete" -> {
                val ids = p["message_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
                val gone = lock.withLock { msgs.filter { it.s("message_id") in ids }.also { msgs.removeAll(it) } }
                emit("message.deleted", chat, th, buildJsonObject { put("message_ids", JsonArray(gone.map { it["message_id"]!! })) })
                ok
            }
            "search" -> 200 to search(p)
            "commands.catalog" -> 200 to frame("commands.catalog", null, null, buildJsonObject {
                putJsonArray("commands") { commands.forEach { (n, d) -> add(buildJsonObject { put("name", n); put("description", d); put("category", "gateway") }) } }
            })
            "picker.select" -> {
                val where = lock.withLock { pickers.remove(p.s("picker_id")) }
                val value = p.s("value")
                if (where == null || value !in models) return 404 to error("unknown_picker", "no open picker or choice")
                lock.withLock { model = value!! }
                agentMessage(where.first, where.second, "Model set to $value.")
                ok
            }
            "fcm.register" -> { registrations += JsonObject(p + ("device" to JsonPrimitive(dev))); ok }
            "channel.list" -> 200 to channelList()
            "channel.create" -> {
                val parent = p.s("parent_chat_id")
                if (parent != null && !known(parent)) return 404 to error("not_found", "no such channel")
                val kind = p.s("kind") ?: "channel"
                val info = channel(newId(if (kind == "thread") "t" else "c"), p.s("name") ?: "untitled", kind, parent)
                lock.withLock { chans += info }
                emit("channel.created", null, null, info)
                ok
            }
            "channel.rename", "channel.icon" -> update(chat) { JsonObject(it + p) }
            "channel.favorite", "channel.set_automation" ->
                update(chat) { it.with(if (type == "channel.favorite") "favorite" else "automation", p["on"] ?: JsonPrimitive(false)) }
            "channel.set_default" -> {
                if (!known(chat)) return 404 to error("not_found", "no such channel")
                lock.withLock { chans.replaceAll { it.with("is_default", JsonPrimitive(it.s("chat_id") == chat)) } }
                emit("channel.list", null, null, channelList()["payload"] as JsonObject)
                ok
            }
            "channel.delete" -> {
                val gone = lock.withLock {
                    val c = chans.firstOrNull { it.s("chat_id") == chat }
                    if (c == null || c["is_default"]?.jsonPrimitive?.contentOrNull == "true") null
                    else chans.filter { it.s("chat_id") == chat || it.s("parent_chat_id") == chat }.also { chans.removeAll(it) }
                } ?: return 400 to error("refused", "no such channel, or it is the default")
                lock.withLock { msgs.removeAll { m -> gone.any { it.s("chat_id") == m.s("chat_id") || it.s("chat_id") == m.s("thread_id") } } }
                emit("channel.deleted", null, null, buildJsonObject { put("chat_id", chat) })
                ok
            }
            else -> 400 to error("unknown_type", "unsupported frame type $type")
        }
    }

    private fun sendMessage(chat: String?, thread: String?, p: JsonObject): Pair<Int, JsonObject?> {
        if (chat == null || !known(chat)) return 404 to error("not_found", "no such channel")
        val text = p.s("text") ?: ""
        val refs = p["media_refs"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val media = refs.map { mediaRef(it) ?: return 400 to error("unknown_media", "no uploaded media $it") }
        var th = thread
        if (th == null && p["auto_thread"]?.jsonPrimitive?.contentOrNull == "true") {
            val info = channel(newId("t"), text.take(40).ifBlank { "Thread" }, "thread", chat, auto = true)
            lock.withLock { chans += info }
            emit("channel.created", null, null, info)
            th = info.s("chat_id")
        }
        val user = store(chat, th, buildJsonObject {
            put("message_id", newId("m")); put("role", "user"); put("text", text); put("ts", System.currentTimeMillis())
            put("media", JsonArray(media))
        })
        emit("message", chat, th, user)
        emit("read.receipt", chat, th, buildJsonObject { put("message_id", user["message_id"]!!) })
        val cmd = text.trim().takeIf { it.startsWith("/") }?.drop(1)?.substringBefore(' ')
        when (cmd) {
            "help" -> agentMessage(chat, th, commands.joinToString("\n") { "/${it.first} — ${it.second}" })
            "model" -> {
                val id = newId("pk")
                lock.withLock { pickers[id] = chat to th }
                emit("picker.choice", chat, th, buildJsonObject {
                    put("picker_id", id); put("title", "Model")
                    putJsonArray("choices") { models.forEach { m -> add(buildJsonObject { put("value", m); put("is_current", m == model) }) } }
                })
            }
            else -> agentMessage(chat, th, text)
        }
        return 200 to buildJsonObject { put("ok", true); put("message_id", user["message_id"]!!) }
    }

    /** The agent's reply: streamed start/update.../stop on a worker (stoppable), or one whole message. */
    private fun agentMessage(chat: String, th: String?, text: String) {
        val id = newId("a")
        if (!streaming) {
            emit("message", chat, th, store(chat, th, assistant(id, text)))
            return
        }
        emit("message.start", chat, th, buildJsonObject { put("message_id", id); put("role", "assistant") })
        lock.withLock { running[id] = chat }
        worker.execute {
            var sent = ""
            for (piece in text.split(Regex("(?<=\\s)"))) {
                runCatching { Thread.sleep(streamStepMs) }
                if (lock.withLock { id in stopped }) break
                sent += piece
                emit("message.update", chat, th, buildJsonObject { put("message_id", id); put("text", sent) })
            }
            lock.withLock { running.remove(id); stopped.remove(id) }
            val m = store(chat, th, assistant(id, sent))
            emit("message.stop", chat, th, buildJsonObject {
                put("message_id", id); put("final_text", sent); put("model", m["model"]!!); put("ts", m["ts"]!!)
            })
        }
    }

    private fun assistant(id: String, text: String) = buildJsonObject {
        put("message_id", id); put("role", "assistant"); put("text", text)
        put("model", lock.withLock { model }); put("ts", System.currentTimeMillis())
    }

    private fun store(chat: String, th: String?, m: JsonObject): JsonObject {
        lock.withLock { msgs += JsonObject(m + ("chat_id" to JsonPrimitive(chat)) + ("thread_id" to JsonPrimitive(th))) }
        return m
    }

    private fun history(chat: String?, th: String?, p: JsonObject): JsonObject = lock.withLock {
        var lane = msgs.filter { it.s("chat_id") == chat && it.s("thread_id") == th }
        p.s("before_message_id")?.let { b -> lane.indexOfFirst { it.s("message_id") == b }.takeIf { it >= 0 }?.let { lane = lane.take(it) } }
        val limit = p["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 50
        val page = lane.takeLast(limit.coerceAtLeast(0))
        frame("history", chat, th, buildJsonObject {
            put("messages", JsonArray(page))
            put("has_more", lane.size > page.size)
            page.firstOrNull()?.let { put("oldest_message_id", it["message_id"]!!) }
        })
    }

    private fun search(p: JsonObject): JsonObject = lock.withLock {
        val q = p.s("query") ?: ""
        val hits = msgs.filter { m ->
            m.s("text")!!.contains(q, ignoreCase = true) &&
                (p.s("chat_id") == null || m.s("chat_id") == p.s("chat_id")) &&
                (p.s("thread_id") == null || m.s("thread_id") == p.s("thread_id"))
        }.takeLast(p["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 50)
        frame("search.results", null, null, buildJsonObject {
            put("query", q); put("scope", p.s("scope") ?: "all")
            put("hits", JsonArray(hits.map { m ->
                val t = m.s("text")!!
                val at = t.indexOf(q, ignoreCase = true)
                buildJsonObject {
                    put("message_id", m["message_id"]!!); put("chat_id", m["chat_id"]!!); put("thread_id", m["thread_id"]!!)
                    put("role", m["role"]!!); put("snippet", t.substring(maxOf(0, at - 30), minOf(t.length, at + q.length + 50)))
                    put("ts", m["ts"]!!)
                }
            }))
        })
    }

    private fun channelList() = lock.withLock { frame("channel.list", null, null, buildJsonObject { put("channels", JsonArray(chans.toList())) }) }

    /** Changes one stored channel and announces it whole as channel.renamed (an upsert on the client). */
    private fun update(chat: String?, change: (JsonObject) -> JsonObject): Pair<Int, JsonObject?> {
        val info = lock.withLock {
            val i = chans.indexOfFirst { it.s("chat_id") == chat }
            if (i < 0) null else change(chans[i]).also { chans[i] = it }
        } ?: return 404 to error("not_found", "no such channel")
        emit("channel.renamed", null, null, info)
        return 200 to null
    }

    private fun mediaRef(id: String): JsonObject? = lock.withLock { blobs[id] }?.let { b ->
        buildJsonObject { put("media_id", id); put("kind", b.kind); put("mime", b.mime); put("size", b.bytes.size); put("filename", b.filename) }
    }

    private fun channel(id: String, name: String, kind: String = "channel", parent: String? = null, auto: Boolean = false, default: Boolean = false) =
        buildJsonObject {
            put("chat_id", id); put("name", name); put("kind", kind); put("is_default", default)
            put("parent_chat_id", parent); put("created", System.currentTimeMillis() / 1000.0); put("auto", auto)
        }

    private fun known(chat: String?) = lock.withLock { chans.any { it.s("chat_id") == chat } }

    private fun newId(prefix: String) = lock.withLock { "$prefix${++seq}" }

    private fun selfSigned(): Pair<SSLContext, String> {
        val file = File.createTempFile("gateway", ".p12").apply { delete(); deleteOnExit() }
        val pass = "changeit"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", pass, "-keypass", pass)
            .redirectErrorStream(true).start()
        val out = proc.inputStream.readBytes().decodeToString()
        check(proc.waitFor() == 0) { "keytool failed: $out" }
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass.toCharArray()) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val der = ks.getCertificate("gateway").encoded
        return ctx to MessageDigest.getInstance("SHA-256").digest(der).joinToString(":") { "%02X".format(it) }
    }

    companion object {
        private fun frame(type: String, chatId: String?, threadId: String?, payload: JsonObject, cursor: Long? = null) = buildJsonObject {
            put("v", 1); put("type", type)
            chatId?.let { put("chat_id", it) }; threadId?.let { put("thread_id", it) }
            cursor?.let { put("cursor", it) }
            put("payload", payload)
        }

        private fun error(code: String, message: String) =
            frame("error", null, null, buildJsonObject { put("code", code); put("message", message) })

        private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.with(key: String, v: JsonElement) = JsonObject(this + (key to v))
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
}

/** `main(port, token, [--https])`: runs the stand-in until killed. */
fun main(args: Array<String>) {
    val gw = GatewayStub(args.getOrElse(1) { "pair-token" }, args.getOrNull(0)?.toIntOrNull() ?: 0, "--https" in args)
        .apply { logFrames = true }.start()
    println("gateway: ${gw.url} token=${gw.token}" + if (gw.https) " fingerprint=${gw.certFingerprint}" else "")
    Thread.currentThread().join()
}
