// Stand-in for the ntfy push server (the publish/subscribe relay the gateway publishes to and the
// app's NtfyListenerService streams from), which can't be had here. A subscriber's `GET /{topic}`
// stays open and gets every event published to that topic after it subscribed, one event per block
// of lines (`X-Title:`, `X-Data:`, `data:`, then a blank line). `POST /{topic}` publishes: the
// X-Title and X-Data headers (each optional) and the body as the message text.
package iris.stubs.ntfy

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

class NtfyStub {
    private lateinit var server: HttpServer
    private val subscribers = ConcurrentHashMap<String, MutableList<LinkedBlockingQueue<String>>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Open streams on [topic] (a publish before the app subscribes reaches nobody, as on ntfy). */
    fun subscribers(topic: String): Int = subscribers[topic]?.size ?: 0

    fun start(): NtfyStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                route(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    /** Ends the open streams on [topic] as a server closing them does. */
    fun drop(topic: String) = subscribers[topic]?.forEach { it.put(END) }

    fun stop() {
        subscribers.values.forEach { queues -> queues.forEach { it.put(END) } }
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val topic = ex.requestURI.path.trim('/')
        if (topic.isEmpty() || '/' in topic) return ex.sendResponseHeaders(404, -1)
        when (ex.requestMethod) {
            "GET" -> subscribe(ex, topic)
            "POST", "PUT" -> {
                val event = buildString {
                    ex.requestHeaders.getFirst("X-Title")?.let { append("X-Title: ").append(it).append('\n') }
                    ex.requestHeaders.getFirst("X-Data")?.let { append("X-Data: ").append(it).append('\n') }
                    val message = ex.requestBody.readBytes().decodeToString()
                    append("data: ").append(message.replace('\n', ' ')).append("\n\n")
                }
                subscribers[topic]?.forEach { it.put(event) }
                ex.sendResponseHeaders(200, -1)
            }
            else -> ex.sendResponseHeaders(405, -1)
        }
    }

    private fun subscribe(ex: HttpExchange, topic: String) {
        val queue = LinkedBlockingQueue<String>()
        val queues = subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        queues += queue
        try {
            while (true) {
                val event = queue.take()
                if (event === END) break
                ex.responseBody.write(event.encodeToByteArray())
                ex.responseBody.flush()
            }
        } catch (_: IOException) {
            // The subscriber went away.
        } catch (_: InterruptedException) {
            // stop()
        } finally {
            queues -= queue
        }
    }

    private companion object {
        val END = String(charArrayOf('\u0000'))
    }
}
