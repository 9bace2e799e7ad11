package iris.data

import app.cash.sqldelight.db.SqlDriver
import iris.db.IrisDatabase
import iris.protocol.ChannelInfo
import iris.protocol.IrisJson
import kotlinx.serialization.json.Json

/**
 * SQL-backed chat cache: one row per chat message, tool block or channel, each
 * stored as a JSON payload, plus a key/value table. Every access is guarded by
 * a single lock.
 */
class ChatDb(driver: SqlDriver) {
    private val db = IrisDatabase(driver)
    private val json = IrisJson.instance
    private val lock = Any()

    /**
     * Rebuild per-chat lanes from the cache. Each tool block goes right after
     * its anchor message (or after the tool last placed behind that anchor);
     * tools whose anchor is missing go to the end of the lane.
     */
    fun loadLanes(): Map<String, List<ChatItem>> = synchronized(lock) {
        // LinkedHashMap keeps lanes in the order their first row is returned.
        val lanes = LinkedHashMap<String, MutableList<ChatItem>>()
        for (row in db.cacheQueries.allMessages().executeAsList()) {
            val item = decodeMessage(row.payload) ?: continue
            lanes.getOrPut(row.lane) { ArrayList() }.add(item)
        }
        val toolsByLane = LinkedHashMap<String, MutableList<ToolItem>>()
        for (row in db.cacheQueries.allTools().executeAsList()) {
            val item = decodeTool(row.payload) ?: continue
            toolsByLane.getOrPut(row.lane) { ArrayList() }.add(item)
        }
        (lanes.keys + toolsByLane.keys).distinct().associateWith { lane ->
            val merged = lanes[lane]?.toMutableList() ?: mutableListOf()
            val anchors = HashMap<String, Int>() // anchor msgId -> last inserted index
            for (t in toolsByLane[lane].orEmpty()) {
                val anchor = t.anchorId
                // Caching the last insert index keeps tools sharing an anchor in their stored
                // order: with the anchor at index 2, the first tool lands at 3 and the next at 4.
                val cached = anchor?.let { anchors[it] }
                // A missing anchor is cached as -1, so its search runs only once and all its tools
                // append to the end.
                val idx = cached
                    ?: (anchor?.let { a -> merged.indexOfFirst { it.id == a } } ?: -1)
                    .also { i -> if (anchor != null) anchors[anchor] = i }
                if (idx >= 0) {
                    merged.add(idx + 1, t)
                    if (anchor != null) anchors[anchor] = idx + 1
                } else {
                    merged.add(t)
                }
            }
            merged
        }
    }

    /** Replace the cached messages and tools with [lanes] in one transaction.
     *  System messages are not stored. */
    fun saveLanes(lanes: Map<String, List<ChatItem>>) = synchronized(lock) {
        db.transaction {
            // Clearing first drops items no longer present in lanes; the transaction keeps the old
            // cache if any write fails.
            db.cacheQueries.clearMessages()
            db.cacheQueries.clearTools()
            for ((lane, items) in lanes) {
                // Counts from 0 in each lane, recording every tool's position within its lane.
                var toolSeq = 0L
                for (item in items) when (item) {
                    is MessageItem -> if (!item.isSystem) {
                        db.cacheQueries.upsertMessage(
                            lane, item.id, item.ts,
                            json.encodeToString(MessageItem.serializer(), item),
                        )
                    }
                    is PickerItem -> db.cacheQueries.upsertMessage(
                        lane, item.id, item.ts,
                        json.encodeToString(PickerItem.serializer(), item),
                    )
                    is ToolItem -> db.cacheQueries.upsertTool(
                        lane, item.id, toolSeq++,
                        json.encodeToString(ToolItem.serializer(), item),
                    )
                }
            }
        }
    }

    // ── channels ──

    fun loadChannels(): List<ChannelInfo> = synchronized(lock) {
        db.cacheQueries.allChannels().executeAsList().mapNotNull { row ->
            try {
                json.decodeFromString(ChannelInfo.serializer(), row.payload)
            } catch (e: Exception) {
                null // undecodable entry is skipped
            }
        }
    }

    fun saveChannels(channels: List<ChannelInfo>) = synchronized(lock) {
        db.transaction {
            // Full replace: channels absent from the list are removed.
            db.cacheQueries.clearChannels()
            for (c in channels) {
                db.cacheQueries.upsertChannel(
                    c.chatId,
                    json.encodeToString(ChannelInfo.serializer(), c),
                )
            }
        }
    }

    // ── key/value ──

    fun metaGet(key: String): String? = synchronized(lock) {
        db.cacheQueries.metaGet(key).executeAsOneOrNull()
    }

    fun metaPut(key: String, value: String) = synchronized(lock) {
        db.cacheQueries.metaPut(key, value)
    }

    /**
     * All four tables are emptied in one transaction, so none is left behind by a partial clear.
     */
    fun clearAll() = synchronized(lock) {
        db.transaction {
            db.cacheQueries.clearMessages()
            db.cacheQueries.clearTools()
            db.cacheQueries.clearChannels()
            db.cacheQueries.clearMeta()
        }
    }

    /**
     * A payload that fits neither a message nor a picker yields null, and loadLanes skips that
     * row.
     */
    private fun decodeMessage(payload: String): ChatItem? = try {
        sanitizeForRestore(json.decodeFromString(MessageItem.serializer(), payload))
    } catch (e: Exception) {
        // Not a message row: try it as a picker.
        try {
            json.decodeFromString(PickerItem.serializer(), payload)
        } catch (e2: Exception) {
            null
        }
    }

    private fun decodeTool(payload: String): ToolItem? = try {
        sanitizeForRestore(json.decodeFromString(ToolItem.serializer(), payload))
    } catch (e: Exception) {
        null
    }

    /** A restored item can no longer be in flight: a pending send becomes
     *  failed, an unfinished tool is marked done, and streaming is cleared. */
    private fun sanitizeForRestore(item: MessageItem): MessageItem =
        item.copy(
            streaming = false,
            status = if (item.status == MsgStatus.Pending) MsgStatus.Failed else item.status,
        )

    /**
     * Finished tools come back unchanged.
     */
    private fun sanitizeForRestore(item: ToolItem): ToolItem =
        if (item.done) item else item.copy(done = true)
}
