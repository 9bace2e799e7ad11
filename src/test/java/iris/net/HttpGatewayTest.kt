/*
 * Tests HttpGateway against a JDK HttpServer on a free loopback port. serve adds a handler for one
 * path that records each request's URI and Authorization header and answers with a fixed status
 * and body. gw is lazy, so the server starts on first use, after the test has added its routes;
 * stop shuts it down after each test.
 */
package iris.net

import com.sun.net.httpserver.HttpServer
import iris.protocol.Frame
import iris.protocol.HelloAckPayload
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpGatewayTest {
    /**
     * Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = ArrayList<String>()
    private val gw by lazy {
        server.start()
        // The token supplier always yields "tok", which the requests must carry as "Bearer tok".
        HttpGateway(OkHttpClient(), "http://127.0.0.1:${server.address.port}", { "tok" }, "dev1")
    }

    private fun serve(path: String, status: Int, body: String) = server.createContext(path) { ex ->
        synchronized(requests) { requests += "${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")}" }
        val bytes = body.toByteArray()
        // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked response.
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun sseDeliversHelloFramesCursorsAndKeepAlives() = runBlocking {
        // One stream covers each parser case: a hello event carrying hello.ack, a ": keepalive"
        // comment, a frame with numeric id 8, a non-numeric id with non-JSON data, JSON split over
        // two data lines, and a last event with no blank line after it.
        serve(
            "/v1/events", 200,
            """
            |event: hello
            |data: {"type":"hello.ack","payload":{"sync_cursor":7,"device_token":"dt"}}
            |
            |: keepalive
            |id: 8
            |data: {"type":"message","chat_id":"c1","cursor":8,"payload":{}}
            |
            |id: x
            |data: not json
            |
            |data: {"type":"typing",
            |data: "payload":{"on":true}}
            |
            |data: {"type":"dropped-without-blank-line"}
            """.trimMargin() + "\n",
        )
        var hello: HelloAckPayload? = null
        val frames = ArrayList<Frame>()
        val cursors = ArrayList<Long>()
        var keepAlives = 0
        // Started from cursor 5, so the request URI must carry cursor=5.
        gw.events(5, onHello = { hello = it }, onFrame = { frames += it }, onCursor = { cursors += it }, onKeepAlive = { keepAlives++ })
        assertEquals(7L, hello?.syncCursor)
        assertEquals("dt", hello?.deviceToken)
        // Expected: the non-JSON event and the unterminated last event are dropped, and the two
        // data lines are joined into one typing frame.
        assertEquals(listOf("message", "typing"), frames.map { it.type })
        // Only the numeric id 8 is reported; "x" yields no cursor.
        assertEquals(listOf(8L), cursors)
        // The single comment line counts as one keep-alive.
        assertEquals(1, keepAlives)
        assertEquals(listOf("/v1/events?cursor=5 Bearer tok"), requests)
    }

    @Test
    fun unauthorizedStreamThrowsAuthException() = runBlocking {
        serve("/v1/events", 401, "")
        val error = runCatching { gw.events(0, onHello = {}, onFrame = {}, onCursor = {}) }.exceptionOrNull()
        // A 401 on the stream must surface as HttpAuthException rather than another error.
        assertTrue(error is HttpGateway.HttpAuthException)
    }

    @Test
    fun pollKeepsDecodableFramesAndReadsStringCursor() = runBlocking {
        // The cursor comes as the string "12" and must parse to 12; the entry without a type is
        // dropped, which leaves only "status".
        serve("/v1/poll", 200, """{"cursor":"12","frames":[{"type":"status","payload":{"state":"ok"}},{"no":"type"}]}""")
        val page = gw.poll(3)
        assertEquals(12L, page.cursor)
        assertEquals(listOf("status"), page.frames.map { it.type })
    }

    @Test
    fun deriveHttpUrlUsesTheFixedPort() {
        // Expected: ws maps to http and wss to https, any port is replaced by 8791 (or added when
        // missing), and the path and surrounding spaces are dropped; an http URL with its own port
        // is kept as it is.
        assertEquals("https://gw.example:8791", HttpGateway.deriveHttpUrl(" wss://gw.example:8790/ws "))
        assertEquals("http://127.0.0.1:8791", HttpGateway.deriveHttpUrl("ws://127.0.0.1/ws"))
        assertEquals("http://host:9000", HttpGateway.deriveHttpUrl("http://host:9000"))
    }
}
