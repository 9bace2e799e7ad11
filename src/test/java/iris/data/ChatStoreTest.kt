/*
 * Drives ChatStore through the calls the app uses. addPending adds a local user bubble, onFrame
 * applies gateway frames keyed by chat and thread, loadHistory merges fetched messages, and
 * finalizeInterrupted and failPending settle work that was in flight. Lanes are read from
 * lanes.value by key, and a thread lane's key is "chatId::threadId".
 */
package iris.data

import iris.protocol.Frame
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatStoreTest {
    private val chat = ChatStore()

    /**
     * Builds a gateway Frame whose chatId and threadId choose the target lane.
     */
    private fun frame(type: String, chatId: String, threadId: String? = null, payload: JsonObject) =
        Frame(type = type, chatId = chatId, threadId = threadId, payload = payload)

    /**
     * Message payload; ts is only put when it is given, so the no-timestamp case is tested too.
     */
    private fun msg(id: String, role: String, text: String, ts: Long? = null) = buildJsonObject {
        put("message_id", id); put("role", role); put("text", text); ts?.let { put("ts", it) }
    }

    /**
     * A lane that does not exist reads as an empty list, so assertions need no null checks.
     */
    private fun lane(key: String) = chat.lanes.value[key].orEmpty()

    @Test
    fun echoReconcilesThePendingBubble() {
        chat.addPending("hello", "c1")
        // The user echo has the same text as the pending bubble, so it replaces that bubble in
        // place: one item with server id m1, no longer pending, status Sent.
        chat.onFrame(frame("message", "c1", payload = msg("m1", "user", "hello", 5)))
        val item = lane("c1").single() as MessageItem
        assertEquals("m1", item.id)
        assertFalse(item.pending)
        assertEquals(MsgStatus.Sent, item.status)
    }

    @Test
    fun userEchoOnAThreadMovesThePendingBubbleOutOfTheChannel() {
        chat.addPending("question", "c1")
        // The echo carries thread t1, so the bubble leaves lane "c1" and lands in "c1::t1".
        chat.onFrame(frame("message", "c1", "t1", msg("m1", "user", "question")))
        assertTrue(lane("c1").isEmpty())
        assertEquals(listOf("m1"), lane("c1::t1").map { it.id })
    }

    @Test
    fun historyDropsEchoedFailuresAndSortsByTime() {
        chat.addPending("lost", "c1")
        // "lost" is failed before "kept" is added, so only "lost" is a failed bubble when history
        // arrives.
        chat.failPending()
        chat.addPending("kept", "c1")
        // History arrives out of time order and includes an echo of "lost" (h1, ts 10). Expected:
        // the failed "lost" bubble is dropped, h1 and h2 are sorted by ts, and the still-pending
        // "kept" comes after them.
        chat.loadHistory(
            "c1",
            listOf(MessageItem("h2", "assistant", "b", 20), MessageItem("h1", "user", "lost", 10)),
        )
        assertEquals(listOf("h1", "h2"), lane("c1").take(2).map { it.id })
        assertEquals(listOf("kept"), lane("c1").drop(2).map { (it as MessageItem).text })
    }

    @Test
    fun finalizeEndsStreamsAndOpenToolsAndErrorsFailPending() {
        chat.onFrame(frame("message.start", "c1", payload = buildJsonObject { put("message_id", "a1") }))
        chat.onFrame(frame("tool.start", "c1", payload = buildJsonObject { put("index", 0); put("name", "sh") }))
        chat.addPending("hi", "c1")
        // finalizeInterrupted closes the open stream and tool, then failPending marks the user
        // bubble; the destructuring reads the first three items in arrival order.
        chat.finalizeInterrupted()
        chat.failPending()
        val (stream, tool, mine) = lane("c1")
        assertFalse((stream as MessageItem).streaming)
        assertTrue((tool as ToolItem).done)
        // A tool closed by interruption counts as done but not ok.
        assertFalse(tool.ok)
        assertEquals(MsgStatus.Failed, (mine as MessageItem).status)
    }

    @Test
    fun stopLandsTheFinalTextAndCommentaryNoticesAreHidden() {
        chat.onFrame(frame("message.start", "c1", payload = buildJsonObject { put("message_id", "a1") }))
        // final_text replaces the streamed text of a1, and the commentary frame must not add a
        // second item to the lane.
        chat.onFrame(frame("message.stop", "c1", payload = buildJsonObject { put("message_id", "a1"); put("final_text", "done") }))
        chat.onFrame(frame("commentary", "c1", payload = buildJsonObject { put("message_id", "x"); put("text", "Gateway online") }))
        val item = lane("c1").single() as MessageItem
        assertEquals("done", item.text)
        assertFalse(item.streaming)
    }
}
