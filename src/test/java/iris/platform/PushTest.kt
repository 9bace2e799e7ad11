/*
 * Tests notifications and push end to end under Robolectric. Background replies become system
 * notifications on a channel per chat, tapping one opens its lane in MainActivity,
 * IrisFirebaseMessagingService stores and registers tokens and turns data messages into
 * notifications, and NtfyListenerService subscribes to NtfyStub. Chat notifications are read from
 * the NotificationManager shadow. setUp sets AppBridge.foreground to false, so replies count as
 * background until a test flips it; tearDown clears the active controller before disposing
 * controllers and stopping both servers.
 */
package iris.platform

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import iris.MainActivity
import iris.net.GatewayClient
import iris.state.IrisController
import iris.stubs.gateway.GatewayStub
import iris.stubs.keystore.KeystoreStub
import iris.stubs.ntfy.NtfyStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** System notifications, their tap, FCM and ntfy against the gateway and ntfy stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val gw = GatewayStub()
    /**
     * The ntfy server starts here, but the gateway only starts in paired, so the FCM message test
     * runs without a gateway.
     */
    private val ntfy = NtfyStub().start()
    private val apps = ArrayList<IrisController>()

    @Before fun setUp() {
        KeystoreStub.install()
        AndroidEnv.context = app
        // Granted up front so the runtime notification permission is present when the app posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppBridge.foreground = false
    }

    @After fun tearDown() {
        // Clears the controller that a test registered, so it does not carry over into the next
        // test.
        setActiveController(null)
        apps.forEach { it.dispose() }
        gw.stop()
        ntfy.stop()
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun paired(): IrisController {
        gw.start()
        val c = IrisController(AndroidSecureStore(app)).also { apps += it }
        // Pairs with whatever token the stub was created with.
        assertTrue(runBlocking { c.connect(gw.url, gw.token) }.isSuccess)
        await("connected") { c.client.state.value is GatewayClient.State.Connected }
        return c
    }

    /**
     * message_id comes from the text length, so replies of different lengths get different ids:
     * "done while you were away" gives m24 and "seen live" gives m9.
     */
    private fun reply(text: String, thread: String? = null) = gw.emit("message", "general", thread, buildJsonObject {
        put("message_id", "m${text.length}"); put("role", "assistant"); put("text", text)
    })

    /** Chat notifications (the ntfy listener's own foreground one left out). */
    private fun chatNotes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId.startsWith(IrisNotifications.CHANNEL_PREFIX) }

    /**
     * The notification's body text.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun backgroundReplyNotifiesItsChatAndHighPriorityKindsPinABanner() {
        val c = paired()
        reply("done while you were away")
        await("notification") { chatNotes().isNotEmpty() }
        // The background reply posts one notification on channel "iris_chat_general", titled with
        // the channel's display name.
        assertEquals("iris_chat_general", chatNotes().single().channelId)
        assertEquals("General", chatNotes().single().extras.getString(Notification.EXTRA_TITLE))

        // With the app in the foreground, "seen live" must not notify (the single notification
        // keeps the earlier text), and the approval notification frame becomes a persistent in-app
        // banner instead.
        AppBridge.foreground = true
        reply("seen live")
        gw.emit("notification", "general", payload = buildJsonObject {
            put("kind", "approval"); put("title", "Approve?"); put("body", "rm -rf build")
        })
        await("banner") { c.banners.value.isNotEmpty() }
        assertTrue(c.banners.value.single().persistent)
        assertEquals("done while you were away", text(chatNotes().single()))
    }

    @Test fun tappingTheNotificationOpensItsThread() {
        val c = paired()
        c.createThread("Plans", "general")
        await("thread") { c.channels.channels.value.any { it.name == "Plans" } }
        // The thread's id is assigned by the gateway, so it is looked up by name.
        val thread = c.channels.channels.value.first { it.name == "Plans" }.chatId
        reply("thread answer", thread)
        await("notification") { chatNotes().isNotEmpty() }
        // The paired controller is disposed and removed from apps; the activity launched from the
        // tap then provides AppBridge.controller.
        apps.removeAt(0).dispose()
        val tap = shadowOf(chatNotes().single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            await("thread opened") {
                // The main looper is advanced on each check so that work posted to it by the
                // activity runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                val chat = AppBridge.controller?.chat
                // parseLane splits the current lane key into channel and thread, which must be
                // "general" and the tapped thread.
                chat != null && chat.parseLane(chat.currentLane.value) == ("general" to thread)
            }
        }
    }

    @Test fun newFcmTokenIsStoredAndRegistered() {
        // Registered as the active controller so the service can reach it; onNewToken must both
        // store the token and send fcm.register.
        setActiveController(paired())
        Robolectric.buildService(IrisFirebaseMessagingService::class.java).create().get().onNewToken("fcm-1")
        assertEquals("fcm-1", AndroidSecureStore(app).fcmToken)
        await("fcm.register") { gw.registrations.any { it["fcm_token"] == JsonPrimitive("fcm-1") } }
    }

    @Test fun fcmDataMessageNotifiesAndANotificationMessageDoesNot() {
        val fcm = Robolectric.buildService(IrisFirebaseMessagingService::class.java).create().get()
        // The first bundle carries gcm.n.* keys, which RemoteMessage treats as a notification
        // message, and must not post a chat notification; the data-only second one must post on
        // "iris_chat_ops".
        fcm.onMessageReceived(RemoteMessage(bundleOf("gcm.n.e" to "1", "gcm.n.title" to "Ops", "chat_id" to "ops")))
        assertTrue(chatNotes().isEmpty())
        fcm.onMessageReceived(RemoteMessage(bundleOf("chat_id" to "ops", "title" to "Ops", "body" to "deploy finished")))
        assertEquals("iris_chat_ops", chatNotes().single().channelId)
        assertEquals("deploy finished", text(chatNotes().single()))
    }

    @Test fun advertisedNtfyStartsTheListenerAndEventsWithDataNotify() {
        // The gateway advertises ntfy and the server URL, so pairing should start
        // NtfyListenerService.
        gw.push = "ntfy"
        gw.ntfyServer = ntfy.url
        paired()
        await("listener started") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(NtfyListenerService::class.java.name, started.component!!.className)
        // Builds the service from the intent that was actually started and runs it with startId 1.
        val service = Robolectric.buildService(NtfyListenerService::class.java, started).create().startCommand(0, 1)
        val topic = AndroidSecureStore(app).ntfyTopic
        await("subscribed") { ntfy.subscribers(topic) == 1 }
        // One post without an X-Data header and one with a chat_id; only the second must notify,
        // so the single notification shows "build green".
        for ((data, body) in listOf(null to "no data", """{"chat_id":"ops"}""" to "build green")) {
            val post = Request.Builder().url("${ntfy.url}/$topic").post(body.toRequestBody())
            data?.let { post.header("X-Data", it) }
            OkHttpClient().newCall(post.build()).execute().close()
        }
        await("notification") { chatNotes().isNotEmpty() }
        assertEquals("build green", text(chatNotes().single()))

        // After each clean close the listener is back within about a second (1 s backoff).
        val dropsFrom = System.currentTimeMillis()
        // Three drops in a row must each be closed and then resubscribed, and the whole loop must
        // finish in under 5 s.
        repeat(3) {
            ntfy.drop(topic)
            await("stream closed") { ntfy.subscribers(topic) == 0 }
            await("resubscribed") { ntfy.subscribers(topic) == 1 }
        }
        assertTrue(System.currentTimeMillis() - dropsFrom < 5_000)

        // A second start and the destroy close the stream they replace (the stand-in sees it when
        // it next writes to it).
        val ping = { OkHttpClient().newCall(Request.Builder().url("${ntfy.url}/$topic").post("ping".toRequestBody()).build()).execute().close() }
        // A second start with startId 2 opens a new stream, so the count briefly reaches 2 before
        // the old one closes.
        service.startCommand(0, 2)
        await("second stream") { ntfy.subscribers(topic) == 2 }
        await("first stream closed") { ping(); ntfy.subscribers(topic) == 1 }
        service.destroy()
        await("stream closed on destroy") { ping(); ntfy.subscribers(topic) == 0 }
    }
}
