/*
 * End-to-end tests of IrisController against GatewayStub over real sockets under Robolectric.
 * setUp installs KeystoreStub and builds an AndroidSecureStore on the application context; a test
 * then pairs with connect and watches state flows by polling with await. Every controller made
 * through app() is kept in apps, so tearDown disposes them all before it stops the gateway; a test
 * that disposes one early must remove it from the list first. gw is a var because the TLS test
 * swaps in an HTTPS instance.
 */
package iris.net

import androidx.test.core.app.ApplicationProvider
import iris.data.MessageItem
import iris.platform.AndroidEnv
import iris.platform.AndroidSecureStore
import iris.platform.PickedFile
import iris.state.IrisController
import iris.stubs.gateway.GatewayStub
import iris.stubs.keystore.KeystoreStub
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing, TLS, transport fall-back, reconnect, sync and media through IrisController against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class GatewayConnectionTest {
    /**
     * "pair" is the token this stub accepts, and the successful connect calls below pass that same
     * string.
     */
    private var gw = GatewayStub("pair")
    private lateinit var store: AndroidSecureStore
    /**
     * Controllers made by app(), disposed in tearDown.
     */
    private val apps = ArrayList<IrisController>()

    @Before
    fun setUp() {
        KeystoreStub.install()
        AndroidEnv.context = ApplicationProvider.getApplicationContext()
        store = AndroidSecureStore(AndroidEnv.context)
    }

    @After
    fun tearDown() {
        apps.forEach { it.dispose() }
        gw.stop()
    }

    private fun app() = IrisController(store).also { apps += it }

    /**
     * Checks cond, then sleeps 50 ms, until it holds or ms runs out, then fails with the label;
     * the 20 000 ms default allows about 400 checks.
     */
    private fun await(what: String, ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Only the Connected state counts; every other state reads as not connected.
     */
    private fun connected(c: IrisController) = c.client.state.value is GatewayClient.State.Connected

    /**
     * Message bubbles of the home lane "general"; tools and pickers are left out.
     */
    private fun lane(c: IrisController) = c.chat.lanes.value["general"].orEmpty().filterIsInstance<MessageItem>()

    /**
     * A finished assistant bubble with this text; the tests expect the reply's text to match what
     * was sent.
     */
    private fun reply(c: IrisController, text: String) =
        lane(c).any { it.role == "assistant" && it.text == text && !it.streaming }

    /**
     * Starts the gateway, pairs, and waits for both Connected and the home channel being the
     * current lane.
     */
    private fun paired(): IrisController {
        gw.start()
        val c = app()
        assertTrue(runBlocking { c.connect(gw.url, "pair") }.isSuccess)
        await("connected with the home channel") { connected(c) && c.chat.currentLane.value == "general" }
        return c
    }

    @Test
    fun pairingSucceedsAndFailuresShowTheirErrors() {
        gw.start()
        val c = app()
        // A wrong token must fail with "unauthorized", an unreachable loopback port must fail with
        // some message, and neither failure may store the server URL.
        val refused = runBlocking { c.connect(gw.url, "wrong") }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("unauthorized"))
        assertTrue(runBlocking { c.connect("http://127.0.0.1:9", "pair") }.exceptionOrNull()!!.message!!.isNotBlank())
        assertEquals("", store.serverUrl)

        assertTrue(runBlocking { c.connect(gw.url, "pair") }.isSuccess)
        // The device token is saved after the hello ack and must be one that the stub issued.
        await("hello ack") { connected(c) && store.deviceToken.isNotBlank() }
        assertEquals(gw.url, store.serverUrl)
        assertTrue(store.deviceToken in gw.deviceTokens.values)
        // A new token is tested as given, not with the stored device token.
        assertTrue(runBlocking { c.connect(gw.url, "wrong") }.exceptionOrNull()!!.message!!.contains("unauthorized"))
    }

    @Test
    fun untrustedCertificateShowsItsFingerprintAndPinningConnects() {
        gw = GatewayStub("pair", https = true).start()
        val c = app()
        // The first attempt against the self-signed server must fail with TlsFingerprintRequired
        // carrying the server's fingerprint; after confirmTlsFingerprint pins it, the same connect
        // succeeds.
        val failure = runBlocking { c.connect(gw.url, "pair") }.exceptionOrNull()
        assertEquals(gw.certFingerprint, (failure as TlsFingerprintRequired).fingerprint)

        c.confirmTlsFingerprint(failure.fingerprint)
        assertTrue(runBlocking { c.connect(gw.url, "pair") }.isSuccess)
        await("connected over pinned TLS") { connected(c) }
    }

    @Test
    fun refusedStreamFallsBackToLongPolling() {
        val c = paired()
        // A 300 ms poll wait keeps long polls short. refuseSse plus dropStreams pushes the client
        // off the event stream, and a recorded poll cursor shows it switched to polling.
        gw.pollWaitMs = 300
        gw.refuseSse = true
        gw.dropStreams()
        await("long polling") { gw.pollCursors.isNotEmpty() && connected(c) }
        c.send("over the poll")
        await("reply over poll") { reply(c, "over the poll") }
    }

    @Test
    fun droppedConnectionReconnectsResendsAndMarksInterruptedStreams() {
        val c = paired()
        // 400 ms per streamed step keeps the answer streaming long enough to stop the gateway
        // mid-stream.
        gw.streamStepMs = 400
        c.send("a slow streamed answer")
        await("streaming bubble") { lane(c).any { it.role == "assistant" && it.streaming } }

        gw.stop()
        // Losing the connection must finish the streaming bubble, so no item is left streaming.
        await("stream lost and the bubble marked interrupted") { !connected(c) && lane(c).none { it.streaming } }
        c.send("sent while away")
        // A message sent while disconnected stays as a pending bubble.
        assertTrue(lane(c).single { it.text == "sent while away" }.pending)

        gw.streamStepMs = 5
        gw.start()
        await("resent after reconnect") { reply(c, "sent while away") }
        assertFalse(lane(c).single { it.role == "user" && it.text == "sent while away" }.pending)
        // After the restart the pending message is resent exactly once: the stub logs a single
        // message.send frame with that text.
        assertEquals(1, gw.frames("message.send").count { "sent while away" in it.toString() })
    }

    @Test
    fun syncCursorIsStoredAndRelaunchAsksOnlyForWhatItMissed() {
        // Set before pairing so that every reply in this test finishes quickly.
        gw.streamStepMs = 5
        val first = paired()
        first.send("before")
        // Waits until the stored cursor equals the gateway's current one, so seen is the last
        // acknowledged position.
        await("cursor stored") { reply(first, "before") && store.syncCursor == gw.cursor }
        val seen = store.syncCursor
        first.dispose()

        // Emitted while no controller is running, so it can only reach the app through the cursor
        // catch-up.
        gw.emit("message", "general", payload = buildJsonObject {
            put("message_id", "missed-1"); put("role", "assistant"); put("text", "while you were out")
        })
        // The second controller is never given connect; it resumes from what the store holds.
        val second = app()
        await("missed message") { reply(second, "while you were out") }
        // The reopened event stream must start from the saved cursor.
        assertEquals(seen, gw.eventCursors.last())
        // The sync request is posted beside the stream, so it may land after the missed message.
        await("sync sent") { gw.frames("sync").isNotEmpty() }
        // The cursor appears as a bare JSON number in the sync frame.
        assertTrue(gw.frames("sync").last().toString().contains("\"cursor\":$seen"))
    }

    @Test
    fun uploadedFileIsAcceptedAndOfferedFileLandsInTheMediaCache() {
        gw.streamStepMs = 5
        val c = paired()
        val file = File.createTempFile("note", ".txt").apply { writeText("attached bytes") }
        // Attaching starts an upload; mediaRef is set once the gateway acknowledges it, and the
        // stub must hold the same bytes.
        c.attachFile(PickedFile(file.path, "note.txt", "text/plain", file.length()))
        await("upload ack") { c.attachments.value.single().mediaRef != null }
        assertEquals("attached bytes", gw.media(c.attachments.value.single().mediaRef!!)!!.decodeToString())

        c.send("with a file", c.attachments.value)
        await("reply") { reply(c, "with a file") }
        val id = gw.offerMedia("general", "offered bytes".toByteArray(), "text/plain", "offer.txt")
        // An offered file is pulled into the media cache, and localPath is filled in once it is
        // downloaded.
        await("offer pulled") { lane(c).any { m -> m.media.any { it.mediaId == id && it.localPath != null } } }
        val path = lane(c).flatMap { it.media }.single { it.mediaId == id }.localPath!!
        assertEquals("offered bytes", File(path).readText())

        // A download cut off by closing the app leaves no partial file to be taken as cached.
        gw.mediaStall = CountDownLatch(1)
        val cut = gw.offerMedia("general", ByteArray(100_000), "text/plain", "cut.txt")
        // Cached files are named by media id plus the MIME subtype, so "text/plain" gives
        // "<id>.plain" in the same folder as the first download.
        val part = File(File(path).parentFile, "$cut.plain")
        await("part written") { part.length() > 0 }
        // Removed from apps so that tearDown does not dispose it a second time.
        apps.remove(c); c.dispose()
        // The stall is released only after dispose; the partial file must be gone within 5 s.
        gw.mediaStall!!.countDown()
        await("partial file removed", 5_000) { !part.exists() }
    }
}
