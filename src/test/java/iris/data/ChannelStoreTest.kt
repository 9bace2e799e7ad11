/*
 * Checks ChannelStore's ordering and deletion through its public surface. setAll loads the list,
 * channels.value exposes the sorted result, setDefault and defaultChannel move and read the
 * default mark, and onFrame applies gateway frames. JUnit builds a new instance for each test, so
 * each test starts from an empty store.
 */
package iris.data

import iris.protocol.ChannelInfo
import iris.protocol.Frame
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelStoreTest {
    private val store = ChannelStore()

    @Test
    fun defaultThenFavouritesThenBaseChannelsThenName() {
        store.setAll(
            listOf(
                ChannelInfo("t", "a-thread", kind = "thread", parentChatId = "b"),
                ChannelInfo("b", "beta"),
                ChannelInfo("a", "Alpha"),
                ChannelInfo("f", "zeta", favorite = true),
                ChannelInfo("d", "home", isDefault = true),
            ),
        )
        // Expected order: default "d", then favourite "f", then the base channels "a" and "b" by
        // name, and the thread "t" last, even though its name "a-thread" would sort first.
        assertEquals(listOf("d", "f", "a", "b", "t"), store.channels.value.map { it.chatId })
        store.setDefault("a")
        assertEquals("a", store.defaultChannel()?.chatId)
    }

    @Test
    fun deletingAChannelDropsItsThreads() {
        store.setAll(
            listOf(
                ChannelInfo("b", "beta"),
                ChannelInfo("t", "thread", kind = "thread", parentChatId = "b"),
                ChannelInfo("c", "gamma"),
            ),
        )
        // Deleting "b" must also drop thread "t", whose parentChatId is "b", which leaves only
        // "c".
        store.onFrame(Frame(type = "channel.deleted", payload = buildJsonObject { put("chat_id", "b") }))
        assertEquals(listOf("c"), store.channels.value.map { it.chatId })
    }
}
