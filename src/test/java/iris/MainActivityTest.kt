/*
 * Runs MainActivity under Robolectric with a Compose rule. The rule talks to a gateway stub
 * started per test instance and stopped after each test, and a keystore stub installed once per
 * class. Helpers find text fields by label, poll for text while letting the main looper run, pair
 * against the stub, and feed a fake QR-scan result. The tests cover the fresh pairing screen, QR
 * and link prefill, opening a thread from a notification intent, and showing cached chat after a
 * relaunch with the gateway down.
 */
package iris

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import iris.platform.AppBridge
import iris.platform.IrisNotifications
import iris.stubs.gateway.GatewayStub
import iris.stubs.keystore.KeystoreStub
import kotlinx.serialization.json.JsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Installed once, before any test's activity is created.
         */
        @JvmStatic @BeforeClass fun keystore() = KeystoreStub.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit creates a new instance for each test, so each test gets its own started stub.
     */
    private val gateway = GatewayStub().start()

    @After fun stop() = gateway.stop()

    /**
     * Matches an editable node whose text includes the label, which is how the fields are told
     * apart.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    // Gateway frames land on the main looper, which waitUntil alone does not let run here.
    private fun waitFor(text: String) {
        // Gives up after 15 seconds with a message naming the missing text.
        val deadline = System.currentTimeMillis() + 15_000
        while (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never shown" }
            // The short sleep plus waitForIdle lets queued main-looper work run between checks.
            Thread.sleep(50)
            rule.waitForIdle()
        }
    }

    /**
     * Delivers the intent to the running activity as a new intent, as the system would for an
     * activity that is already open.
     */
    private fun newIntent(intent: Intent) = rule.activityRule.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
    }

    private fun pair() {
        field("Gateway URL").performTextReplacement(gateway.url)
        field("Token").performTextReplacement(gateway.token)
        rule.onNodeWithText("Test & Connect").performClick()
        // Pairing counts as done only once the controller's client reports the Connected state.
        rule.waitUntil(15_000) { AppBridge.controller?.client?.state?.value is iris.net.GatewayClient.State.Connected }
    }

    private fun scan(text: String) {
        rule.onNodeWithText("Scan QR").performClick()
        rule.activityRule.scenario.onActivity {
            // Asserts that the scan button launched QrScanActivity, then answers it with RESULT_OK
            // and the text in the "qr" extra.
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(iris.platform.QrScanActivity::class.java.name, started.intent.component?.className)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("qr", text))
        }
        rule.waitForIdle()
    }

    @Test fun freshStartShowsPairingScreen() {
        rule.onNodeWithText("Pair this device with your hermes gateway").assertExists()
        field("Gateway URL").assertTextEquals("Gateway URL", "http://")
        assertTrue(AppBridge.foreground)
    }

    @Test fun scannedPairingCodeFillsBothFieldsAndOtherCodesShowAnError() {
        scan("iris://pair?host=10.0.0.7&port=9000&token=t0k")
        field("Gateway URL").assertTextEquals("Gateway URL", "http://10.0.0.7:9000")
        // The three-character token shows as three bullets.
        field("Token").assertTextEquals("Token", "•••")
        scan("https://example.com")
        rule.onNodeWithText("Couldn't read that QR code.").assertExists()
    }

    @Test fun pairLinkPrefillsTheForm() {
        // secure=1 gives an https URL, and the missing port becomes 8791, as the expected value
        // shows.
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("iris://pair?host=gw.lan&secure=1&token=abc")))
        rule.waitForIdle()
        field("Gateway URL").assertTextEquals("Gateway URL", "https://gw.lan:8791")
    }

    @Test fun openChatIntentOpensThatThreadOnceConnected() {
        // The thread is created by posting a channel.create frame straight to the stub, before the
        // app is paired.
        val post = URL("${gateway.url}/v1/frame").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Authorization", "Bearer ${gateway.token}")
        post.outputStream.use {
            it.write("""{"type":"channel.create","payload":{"name":"Notes","kind":"thread","parent_chat_id":"general"}}""".toByteArray())
        }
        assertEquals(200, post.responseCode)
        val thread = gateway.channels.last()["chat_id"]!!.jsonPrimitive.content
        // The intent arrives before pairing, so opening the thread has to wait for the connection.
        newIntent(
            Intent(IrisNotifications.ACTION_OPEN_CHAT).putExtra("chat_id", "general").putExtra("thread_id", thread),
        )
        pair()
        // Waits until the app has requested history for that thread id.
        rule.waitUntil(15_000) { gateway.frames("history").any { it["thread_id"] == JsonPrimitive(thread) } }
        Thread.sleep(500) // the hello ack may still move the lane
        val chat = AppBridge.controller!!.chat
        assertEquals("general" to thread, chat.parseLane(chat.currentLane.value))
    }

    @Test fun relaunchAfterPairingShowsTheCachedChatBeforeTheGatewayAnswers() {
        pair()
        gateway.emit("message", "general", payload = buildJsonObject {
            put("message_id", "m1")
            put("role", "assistant")
            put("text", "cached hello")
        })
        waitFor("cached hello")
        Thread.sleep(1_000) // the open lane is saved 750 ms after it changes
        // With the stub stopped, the message can only come back from the local cache after
        // recreate.
        gateway.stop()
        rule.activityRule.scenario.recreate()
        waitFor("cached hello")
        // Relaunching must not return to the pairing screen.
        rule.onNodeWithText("Test & Connect").assertDoesNotExist()
    }
}
