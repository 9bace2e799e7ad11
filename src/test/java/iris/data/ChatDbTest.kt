/*
 * Round-trips lanes, channels and meta entries through ChatDb. The AndroidSqliteDriver is given a
 * null name, so each test instance gets a new in-memory database under Robolectric. One test
 * covers lane ordering and restore rules, the other covers channels, meta overwrites and clearAll.
 */
package iris.data

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import iris.db.IrisDatabase
import iris.protocol.ChannelInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatDbTest {
    private val db = ChatDb(AndroidSqliteDriver(IrisDatabase.Schema, RuntimeEnvironment.getApplication(), null))

    @Test
    fun lanesRoundTripWithToolsAfterTheirAnchor() {
        val a = MessageItem("a", "assistant", "first", 10)
        val b = MessageItem("b", "user", "second", 0, pending = true, status = MsgStatus.Pending)
        val t1 = ToolItem("t1", 0, "sh", anchorId = "a")
        val t2 = ToolItem("t2", 1, "ls", anchorId = "a", done = true)
        val lost = ToolItem("t3", 2, "cat", anchorId = "gone")
        val sys = MessageItem("s", "system", "notice", 5, isSystem = true)
        val picker = PickerItem("p", "Pick", ts = 30)
        // Lane c1 is saved out of order: an orphan tool anchored to the missing "gone", then a
        // system message, a pending user bubble and a picker. Lane "c2::t" shows that thread keys
        // are stored as-is.
        db.saveLanes(mapOf("c1" to listOf(lost, a, t1, t2, sys, b, picker), "c2::t" to listOf(a)))

        val lanes = db.loadLanes()
        assertEquals(listOf("c1", "c2::t"), lanes.keys.toList())
        val c1 = lanes.getValue("c1")
        // Expected after reload: tools t1 and t2 follow their anchor "a", the system item "s" is
        // gone, and the orphan "t3" moves to the end.
        assertEquals(listOf("a", "t1", "t2", "b", "p", "t3"), c1.map { it.id })
        // restored items are no longer in flight
        assertEquals(MsgStatus.Failed, (c1[3] as MessageItem).status)
        assertEquals(true, (c1[1] as ToolItem).done)
        assertEquals(a, c1[0])
    }

    @Test
    fun channelsMetaAndClear() {
        db.saveChannels(listOf(ChannelInfo("x", "X", favorite = true), ChannelInfo("y", "Y")))
        db.metaPut("last_lane", "x")
        // Writing the same key twice overwrites it, so metaGet returns the later value "y".
        db.metaPut("last_lane", "y")
        assertEquals(listOf("x", "y"), db.loadChannels().map { it.chatId })
        assertEquals("y", db.metaGet("last_lane"))
        // clearAll must empty both the meta table and the lanes.
        db.clearAll()
        assertNull(db.metaGet("last_lane"))
        assertEquals(emptyMap<String, Any>(), db.loadLanes())
    }
}
