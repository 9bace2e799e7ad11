/*
 * Drives the chat screen end to end under Robolectric. Each test launches MainActivity through the
 * Compose rule and pairs it with an in-process GatewayStub by filling in the pairing form. It then
 * either pushes frames from the stub or taps the UI, and checks both the drawn nodes and the
 * frames the stub received. The keystore stub is installed once before the first activity starts,
 * and every test stops the gateway afterwards. Frames arrive on other threads, so the helpers
 * re-idle Compose and poll for up to 15 seconds before checking.
 */
package iris.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import iris.MainActivity
import iris.data.MessageItem
import iris.data.MsgStatus
import iris.data.PickerItem
import iris.net.GatewayClient
import iris.platform.AppBridge
import iris.state.ToolDetail
import iris.stubs.gateway.GatewayStub
import iris.stubs.keystore.KeystoreStub
import iris.ui.ArtifactPreview
import iris.ui.theme.Backdrop
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun keystore() = KeystoreStub.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Started while the test instance is built, so each test method gets a fresh stub on a free
     * port with the default token.
     */
    private val gateway = GatewayStub().start()

    @After fun stop() = gateway.stop()

    /**
     * The !! makes any read before the app has registered a controller fail at once instead of
     * giving null.
     */
    private val controller get() = AppBridge.controller!!
    /**
     * Keeps only the MessageItem rows of the current lane, so pickers and other lane items drop
     * out; a lane with no entry gives an empty list.
     */
    private val messages get() = controller.chat.lanes.value[controller.chat.currentLane.value].orEmpty().filterIsInstance<MessageItem>()

    /**
     * Waiting for idle before each check lets recompositions caused by gateway frames land first;
     * the test fails if the check is still false after 15 seconds.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); check() }
    /**
     * Counts nodes whose text contains the string, so one text drawn in two nodes counts 2.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    private fun countDesc(desc: String) = rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size
    private fun waitFor(text: String) = until { count(text) > 0 }
    private fun desc(d: String) = rule.onNodeWithContentDescription(d)
    /**
     * Takes the first of possibly several matching nodes, since a substring can match more than
     * one.
     */
    private fun text(t: String): SemanticsNodeInteraction = rule.onAllNodesWithText(t, substring = true).onFirst()
    /**
     * JsonElement values pass through unchanged, Int values become numeric primitives and anything
     * else becomes a string, e.g. p("index" to 0, "name" to "x") gives {"index":0,"name":"x"}; a
     * Boolean would become the string "true".
     */
    private fun p(vararg kv: Pair<String, Any>) =
        JsonObject(kv.associate { (k, v) -> k to (v as? JsonElement ?: if (v is Int) JsonPrimitive(v) else JsonPrimitive(v.toString())) })

    /**
     * Emits a logged message frame on the general lane, so it gets a cursor and reaches the app
     * even if it is sent before pairing.
     */
    private fun say(id: String, text: String, role: String = "assistant") =
        gateway.emit("message", "general", payload = p("message_id" to id, "role" to role, "text" to text))

    /**
     * Finds the URL and token fields by their label text and blocks until the client reports
     * Connected.
     */
    private fun pair() {
        rule.onNode(hasSetTextAction() and hasText("Gateway URL")).performTextReplacement(gateway.url)
        rule.onNode(hasSetTextAction() and hasText("Token")).performTextReplacement(gateway.token)
        rule.onNodeWithText("Test & Connect").performClick()
        rule.waitUntil(15_000) { AppBridge.controller?.client?.state?.value is GatewayClient.State.Connected }
    }

    /**
     * The composer is found as the node with a set-text action, so the lookup fails if more than
     * one text field is on screen.
     */
    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        desc("Send").performClick()
    }

    private fun pick(button: String, file: File) {
        desc(button).performClick()
        rule.activityRule.scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /**
     * Reads the first item of the primary clip as text; fails with a null error if nothing was
     * copied.
     */
    private fun clipboard() = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test fun conversationReceived() {
        // Another device talked to the agent before this one paired: that is the lane's history.
        gateway.streaming = false
        (URL("${gateway.url}/v1/frame").openConnection() as HttpURLConnection).run {
            // A raw POST with the pairing token. The stub stores the user text and, with streaming
            // off, echoes it as one stored assistant message, so the lane will hold the text
            // twice.
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", "Bearer ${gateway.token}")
            outputStream.use { it.write("""{"v":1,"type":"message.send","chat_id":"general","payload":{"text":"earlier question"}}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        pair()
        // Two nodes: the user's question and the stub's echo of it, both loaded after pairing.
        until { count("earlier question") == 2 }
        // The client asked for the history of general after connecting.
        assertTrue(gateway.frames("history").any { it["chat_id"]!!.jsonPrimitive.content == "general" })

        say("x1", "Use this:\n\n```kotlin\nval answer = 42\n```\n")
        say("x2", "```html\n<!doctype html><html><head><title>Demo page</title></head><body>hi</body></html>\n```")
        // The Interactive label belongs to the HTML block, so it shows once x2 has been drawn.
        waitFor("Interactive")
        desc("Copy code").performClick()
        // The copied text is the code body without its fence or language tag; trim drops the
        // whitespace around it.
        assertEquals("val answer = 42", clipboard().trim())
        rule.onNodeWithText("Interactive").performClick()
        until { countDesc("Close preview") == 1 }
        // The preview's title is taken from the HTML title element.
        assertEquals("Demo page", ArtifactPreview.current.value!!.title)
        desc("Close preview").performClick()

        // emitLive frames carry no cursor and go only to devices the stub has already seen, which
        // after pairing includes this one.
        gateway.emitLive("tool.start", "general", payload = p("index" to 0, "name" to "grep_tool", "preview" to "searching"))
        gateway.emitLive("tool.end", "general", payload = p("index" to 0, "name" to "grep_tool", "output_preview" to "x".repeat(300)))
        waitFor("grep_tool")
        // A 300-character tool output is never shown whole, only its first 200 characters followed
        // by an ellipsis.
        assertEquals(0, count("x".repeat(300)))
        assertEquals(1, count("x".repeat(200) + "…"))
        // After one tap on the tool row, no node shows the tool name and the tool-detail setting
        // reads NOTHING.
        text("grep_tool").performClick()
        until { count("grep_tool") == 0 }
        assertEquals(ToolDetail.NOTHING, controller.toolDetail.value)

        gateway.emit("todo.update", "general", payload = p("todos" to JsonArray(listOf(
            p("id" to "t1", "content" to "write tests", "status" to "completed"),
            p("id" to "t2", "content" to "ship it", "status" to "pending"),
        ))))
        waitFor("☐ ship it")
        assertEquals(1, count("☑ write tests"))

        // The stub answers /model with a picker offering echo-1 and echo-2. Choosing one posts
        // picker.select, and the stub replies with an agent message naming the model.
        type("/model")
        waitFor("echo-2")
        text("echo-2").performClick()
        waitFor("Model set to echo-2.")
        val select = gateway.frames("picker.select").single()["payload"]!!.jsonObject
        assertEquals("echo-2", select["value"]!!.jsonPrimitive.content)
        // Across all lanes there is exactly one PickerItem, and it records the choice.
        assertEquals("echo-2", controller.chat.lanes.value.values.flatten().filterIsInstance<PickerItem>().single().selected)

        // A status frame with no chat id; the banner text follows its state value.
        gateway.emit("status", payload = p("state" to "restarting"))
        waitFor("Gateway restarting")

        // Counted relative to the starting number so that markers on other messages don't affect
        // the check.
        val sentBefore = countDesc("Sent")
        say("u9", "a note from me", role = "user")
        // A user-role message coming from the gateway shows as Sent until a read.receipt names it.
        // The receipt turns its status to Read and removes the marker.
        until { countDesc("Sent") == sentBefore + 1 }
        gateway.emit("read.receipt", "general", payload = p("message_id" to "u9"))
        until { countDesc("Sent") == sentBefore }
        assertEquals(MsgStatus.Read, messages.single { it.id == "u9" }.status)
    }

    /**
     * Covers an empty send, a message queued while offline and flushed on reconnect, and a send to
     * a lane the gateway refuses.
     */
    @Test fun messageSent() {
        pair()
        // Tapping Send with an empty composer adds no message.
        desc("Send").performClick()
        rule.waitForIdle()
        assertTrue(messages.isEmpty())

        // With the connection gone, the message typed next is shown as Pending instead of being
        // sent.
        gateway.stop()
        until { controller.client.state.value !is GatewayClient.State.Connected }
        type("hello there")
        until { countDesc("Pending") == 1 }
        gateway.start()
        // After restart the queued message is posted exactly once. The app's user message then
        // carries the id the stub assigned, not a local one.
        until { messages.any { it.role == "assistant" } && countDesc("Pending") == 0 }
        val mine = messages.filter { it.role == "user" }
        assertEquals(1, mine.size)
        assertEquals(gateway.messages.first()["message_id"]!!.jsonPrimitive.content, mine[0].id)
        assertEquals(1, gateway.frames("message.send").size)

        // A lane the gateway does not know refuses the message: it fails and the retry sends it again.
        gateway.emit("channel.created", payload = p("chat_id" to "ghost", "name" to "Ghost"))
        // channel.created is only emitted; ghost is never added to the stub's channel list, so
        // every message.send to it gets a 404.
        desc("Channels").performClick()
        waitFor("Ghost")
        text("Ghost").performClick()
        until { controller.chat.currentLane.value == "ghost" }
        type("lost words")
        waitFor("Failed")
        desc("Retry").performClick()
        // Three sends in all: the first in general, then the failed one and its retry in ghost.
        // The retry fails too, so one Failed label remains.
        until { gateway.frames("message.send").size == 3 && count("Failed") == 1 }
        assertEquals(listOf("ghost", "ghost"), gateway.frames("message.send").drop(1).map { it["chat_id"]!!.jsonPrimitive.content })
    }

    /**
     * A 400 ms step makes the echo grow one word at a time, slowly enough to stop it part way.
     */
    @Test fun streamedReplyGrowsAndStops() {
        gateway.streamStepMs = 400
        pair()
        type("alpha beta gamma delta epsilon zeta eta theta iota kappa")
        // Two alpha beta nodes (the user text and the partial echo) but only one kappa means the
        // echo has started but not reached its last word, while Stop is offered.
        until { count("alpha beta") == 2 && count("kappa") == 1 && countDesc("Stop") == 1 }
        val reply = messages.single { it.role == "assistant" }
        assertTrue(reply.streaming)
        desc("Stop").performClick()
        until { countDesc("Stop") == 0 }
        // The stop frame names the streaming reply's id, and the stub checks that id before
        // sending each further piece.
        until { gateway.frames("message.stop").isNotEmpty() }
        assertEquals(reply.id, gateway.frames("message.stop").single()["payload"]!!.jsonObject["message_id"]!!.jsonPrimitive.content)
        // The pause is longer than two stream steps, so any update sent after Stop would be
        // visible by now.
        Thread.sleep(1_000)
        rule.waitForIdle()
        assertEquals(1, count("kappa"))
        // kappa remains only in the user's message; the stored reply ended before it.
        assertFalse(messages.single { it.role == "assistant" }.text.contains("kappa"))
    }

    /**
     * Covers uploading picked attachments, removing one before sending, and receiving media the
     * gateway offers for a message.
     */
    @Test fun attachmentSentRemovedAndOfferPulled() {
        pair()
        val dir = Files.createTempDirectory("picked").toFile()
        val notes = File(dir, "notes.txt").apply { writeText("the notes") }
        pick("Attach file", notes)
        // A bundled backdrop asset serves as real PNG bytes.
        val png = File("src/main/assets/backdrops/${Backdrop.ALL[0].id}.png").readBytes()
        pick("Attach image", File(dir, "extra.png").apply { writeBytes(png) })
        // Both picks are uploaded before sending: each attachment has a mediaRef once its upload
        // is acknowledged.
        until { controller.attachments.value.size == 2 && controller.attachments.value.all { it.mediaRef != null } }
        waitFor("extra.png")
        // Removing extra.png before sending leaves only notes.txt to go out.
        desc("Remove extra.png").performClick()
        until { count("extra.png") == 0 }
        type("see the file")
        until { controller.attachments.value.isEmpty() && messages.any { it.role == "user" && !it.pending } }
        assertEquals(1, count("notes.txt"))
        // The single send carries one media ref, and the bytes the stub stored under it match the
        // picked file.
        val refs = gateway.frames("message.send").single()["payload"]!!.jsonObject["media_refs"]!!.jsonArray
        assertArrayEquals(notes.readBytes(), gateway.media(refs.single().jsonPrimitive.content))

        say("x1", "a picture for you")
        waitFor("a picture for you")
        // offerMedia stores the bytes and emits media.offer on general; the app then attaches the
        // media to x1 and downloads it to a local file.
        val id = gateway.offerMedia("general", png, "image/png", "view.png", "image")
        until { countDesc("view.png") == 1 }
        val media = messages.single { it.id == "x1" }.media.single()
        assertEquals(id, media.mediaId)
        assertArrayEquals(png, File(media.localPath!!).readBytes())
    }

    /**
     * Covers the long-press menu: copying one message, then selecting two, cancelling their
     * deletion once and deleting them.
     */
    @Test fun messagesSelectedCopiedAndDeleted() {
        // Emitted before pairing; the frames wait in the stub's log and reach the app once it
        // connects.
        say("x1", "first line"); say("x2", "second line"); say("x3", "third line")
        pair()
        waitFor("third line")
        text("first line").performTouchInput { longClick() }
        rule.onNodeWithText("Copy").performClick()
        // Waits for the copy confirmation before reading the clipboard.
        waitFor("已复制")
        assertEquals("first line", clipboard())

        text("second line").performTouchInput { longClick() }
        // Select starts selection mode with the long-pressed message; a plain tap then adds the
        // third.
        rule.onNodeWithText("Select").performClick()
        text("third line").performClick()
        waitFor("2 selected")
        desc("Delete").performClick()
        waitFor("Delete 2 messages?")
        // Cancelling the confirmation keeps the selection, so the count still reads 2 selected.
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForIdle()
        assertEquals(1, count("2 selected"))
        desc("Delete").performClick()
        // The first Delete is the toolbar icon, found by description; this one is the dialog's
        // text button.
        rule.onNodeWithText("Delete").performClick()
        until { count("second line") == 0 && count("third line") == 0 }
        // No node is described as Cancel any more, so selection mode has ended.
        rule.onAllNodes(hasContentDescription("Cancel")).assertCountEquals(0)
        assertEquals(1, count("first line"))
        until { gateway.frames("message.delete").isNotEmpty() }
        val ids = gateway.frames("message.delete").single()["payload"]!!.jsonObject["message_ids"]!!.jsonArray
        // One delete frame names both ids; the order is not checked.
        assertEquals(setOf("x2", "x3"), ids.map { it.jsonPrimitive.content }.toSet())
    }
}
