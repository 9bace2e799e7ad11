/*
 * Keeps the chat timeline for every conversation lane, where a lane is a chat id alone or a chat
 * id plus a thread id, and updates it from decoded protocol frames and from local actions such as
 * sending, failing, retrying and reading messages. onFrame routes each frame by its type to one
 * handler, which decodes the payload and rewrites that lane's item list through updateLane. Lanes,
 * to-dos and unread counts live in three StateFlows whose maps are replaced as a whole on each
 * change, and every read-modify-write of them holds the one lock. A sent message is expected to
 * enter through addPending so the server's echo can reconcile with it, and a streamed reply
 * arrives as start, update and stop frames sharing one message id.
 */
package iris.data

import iris.protocol.CommentaryPayload
import iris.protocol.Frame
import iris.protocol.IrisJson
import iris.protocol.MediaOfferPayload
import iris.protocol.MediaRef
import iris.protocol.MessagePayload
import iris.protocol.MessageStartPayload
import iris.protocol.MessageStopPayload
import iris.protocol.MessageUpdatePayload
import iris.protocol.PickerChoicePayload
import iris.protocol.TodoItem
import iris.protocol.TodoUpdatePayload
import iris.protocol.ToolEndPayload
import iris.protocol.ToolProgressPayload
import iris.protocol.ToolStartPayload
import iris.util.nowMillis
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatStore {

    /**
     * Lane key to its ordered items. The map and lists are copied and reassigned, never mutated in
     * place, so each change is a fresh value for StateFlow collectors.
     */
    private val _lanes = MutableStateFlow<Map<String, List<ChatItem>>>(emptyMap())
    val lanes: StateFlow<Map<String, List<ChatItem>>> = _lanes.asStateFlow()

    /**
     * Starts at DEFAULT_LANE until setLane picks another.
     */
    private val _currentLane = MutableStateFlow(DEFAULT_LANE)
    val currentLane: StateFlow<String> = _currentLane.asStateFlow()

    private val _todos = MutableStateFlow<Map<String, List<TodoItem>>>(emptyMap())
    val todos: StateFlow<Map<String, List<TodoItem>>> = _todos.asStateFlow()

    private val _unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val unread: StateFlow<Map<String, Int>> = _unread.asStateFlow()

    /**
     * Guards the read-copy-write of _lanes, _todos and _unread. mapLanes does not take it itself,
     * so every caller of mapLanes wraps the call in synchronized(lock).
     */
    private val lock = Any()

    // default on
    var streamingEnabled: Boolean = true

    /**
     * A blank or null thread id gives the bare chat id, so laneKey("c1", "") and laneKey("c1",
     * null) are both "c1", while laneKey("c1", "t9") is "c1::t9".
     */
    fun laneKey(chatId: String, threadId: String?): String =
        if (threadId.isNullOrBlank()) chatId else "$chatId::$threadId"

    // back into (chat_id, thread_id?)
    fun parseLane(key: String): Pair<String, String?> {
        // Splits at the first "::", so "c1::t9" gives ("c1", "t9") and "c1" gives ("c1", null).
        val i = key.indexOf("::")
        return if (i >= 0) key.substring(0, i) to key.substring(i + 2) else key to null
    }

    fun setLane(laneKey: String) {
        // A blank key is ignored and the current lane stays as it was.
        if (laneKey.isNotBlank()) _currentLane.value = laneKey
    }

    private fun laneOf(frame: Frame): String? {
        // A frame with no chatId has no lane, and onFrame drops it.
        val chat = frame.chatId ?: return null
        return laneKey(chat, frame.threadId)
    }

    private inline fun <reified T> decode(frame: Frame): T? =
        try {
            // The payload is serialized back to text and decoded as T. Any failure yields null,
            // and each handler then returns without touching state.
            IrisJson.instance.decodeFromString<T>(frame.payload.toString())
        } catch (e: Exception) {
            null
        }

    private fun updateLane(lane: String, transform: (List<ChatItem>) -> List<ChatItem>) {
        synchronized(lock) {
            // An absent lane reaches transform as an empty list and is written back, so even a
            // no-op transform creates an entry for that lane.
            val map = _lanes.value.toMutableMap()
            map[lane] = transform(map[lane].orEmpty())
            _lanes.value = map
        }
    }

    // only emit when some lane actually changed
    private fun mapLanes(transform: (List<ChatItem>) -> List<ChatItem>) {
        // The map is copied without taking the lock, so the caller must already hold it. A lane is
        // replaced only when transform returns a list unequal to the old one.
        val map = _lanes.value.toMutableMap()
        var changed = false
        for ((k, v) in map) {
            val nv = transform(v)
            if (nv != v) { map[k] = nv; changed = true }
        }
        if (changed) _lanes.value = map
    }

    fun addPending(text: String, lane: String, media: List<MediaItem> = emptyList()): String {
        // The local id never matches a server message id, so onMessage later finds this bubble by
        // role, text and pending or failed state. ts is 0, which makes it sort last in loadHistory
        // and loadFromCache.
        val id = randomId("local")
        updateLane(lane) { it + MessageItem(id = id, role = "user", text = text, ts = 0L, pending = true, status = MsgStatus.Pending, media = media) }
        return id
    }

    fun addSystemMessage(lane: String, text: String) {
        val id = randomId("sys")
        // Unlike pending bubbles, system notes are stamped with the current time.
        updateLane(lane) { it + MessageItem(id = id, role = "system", text = text, ts = nowMillis(), isSystem = true) }
    }

    fun onFrame(frame: Frame) {
        val lane = laneOf(frame) ?: return
        // Frame types not listed fall through and change nothing.
        when (frame.type) {
            "message" -> onMessage(lane, frame)
            "commentary" -> onCommentary(lane, frame)
            "message.start" -> onMessageStart(lane, frame)
            "message.update" -> onMessageUpdate(lane, frame)
            "message.stop" -> onMessageStop(lane, frame)
            "tool.start" -> onToolStart(lane, frame)
            "tool.progress" -> onToolProgress(lane, frame)
            "tool.end" -> onToolEnd(lane, frame)
            "todo.update" -> onTodoUpdate(lane, frame)
            "picker.choice" -> onPickerChoice(lane, frame)
            "media.offer" -> onMediaOffer(lane, frame)
            else -> Unit
        }
    }

    private fun onMessage(lane: String, frame: Frame) {
        // The relocation runs before this lane's update and under its own lock hold. Once the
        // base-lane bubble is removed, the thread lane has no pending match, and the server
        // message is appended there as new.
        val p = decode<MessagePayload>(frame) ?: return
        // a user message on a thread lane takes its pending bubble out of the base chat lane
        if (p.role == "user") relocatePendingToThreadLane(lane, p)
        updateLane(lane) { items ->
            val idx = items.indexOfFirst { it.id == p.messageId }
            if (idx >= 0) {
                // a streaming bubble already placed this id — fill it in, don't duplicate it
                val m = items[idx] as? MessageItem ?: return@updateLane items
                // A Read status reached earlier is kept, and any other status becomes Sent once
                // the server's copy arrives.
                val status = if (m.status == MsgStatus.Read) MsgStatus.Read else MsgStatus.Sent
                val list = items.toMutableList()
                list[idx] = m.copy(
                    text = p.text,
                    ts = p.ts ?: m.ts,
                    pending = false,
                    status = status,
                    reasoning = p.reasoning,
                    streaming = false,
                    model = p.model,
                    tokens = p.tokens,
                    runtime = p.runtime ?: m.runtime,
                    // mergeMedia keeps the localPath already recorded for each media id
                    media = mergeMedia(m.media, p.media),
                )
                return@updateLane list
            }
            if (p.role == "user") {
                // reconcile the optimistic user bubble (addPending) instead of doubling it;
                // matched on text because the local id differs from the server's message id
                val pendingIdx = items.indexOfLast {
                    it is MessageItem && it.role == "user" && it.text == p.text &&
                        (it.pending || it.status == MsgStatus.Failed)
                }
                if (pendingIdx >= 0) {
                    val list = items.toMutableList()
                    val existing = list[pendingIdx] as MessageItem
                    // Built fresh, so fields of the local bubble other than media (status, pending
                    // flag) are not carried over. Its id becomes the server id, so later markRead
                    // and failMessage calls can find it.
                    list[pendingIdx] = MessageItem(
                        id = p.messageId,
                        role = p.role,
                        text = p.text,
                        ts = p.ts ?: 0L,
                        reasoning = p.reasoning,
                        media = mergeMedia(existing.media, p.media),
                    )
                    return@updateLane list
                }
            }
            // No bubble matched by id or by pending text, so the message is appended at the end.
            items + MessageItem(
                id = p.messageId,
                role = p.role,
                text = p.text,
                ts = p.ts ?: 0L,
                reasoning = p.reasoning,
                model = p.model,
                tokens = p.tokens,
                runtime = p.runtime,
                media = p.media.map { it.toMediaItem() },
            )
        }
    }

    // for a thread lane without its own, remove the matching pending or failed user bubble from the
    // base chat lane
    private fun relocatePendingToThreadLane(lane: String, p: MessagePayload) {
        val (chatId, threadId) = parseLane(lane)
        // Only thread lanes take part. For a base lane the pending bubble is reconciled in place
        // by onMessage.
        if (threadId == null) return
        synchronized(lock) {
            val map = _lanes.value.toMutableMap()
            val items = map[chatId] ?: return@synchronized
            // same pending/failed + text match as onMessage's transform
            val matchesPending: (ChatItem) -> Boolean = {
                it is MessageItem && it.role == "user" && it.text == p.text &&
                    (it.pending || it.status == MsgStatus.Failed)
            }
            // a pending/failed bubble of the thread lane's own is reconciled there instead
            if (map[lane].orEmpty().any(matchesPending)) return@synchronized
            // The last match is taken, so with two identical pending texts the newer one goes.
            val idx = items.indexOfLast(matchesPending)
            if (idx >= 0) {
                val list = items.toMutableList()
                list.removeAt(idx)
                map[chatId] = list
                _lanes.value = map
            }
        }
    }

    // merge incoming refs into what's already here: the localPath known for a media id is kept,
    // while kind/mime/size/filename come from the incoming refs
    private fun mergeMedia(existing: List<MediaItem>, incoming: List<MediaRef>): List<MediaItem> {
        // An empty incoming list keeps the existing media, so an echo without attachments does not
        // erase them. Otherwise the result follows incoming order and drops existing ids it lacks.
        // For example, existing [a with localPath /x, b] and incoming [a', c] give [a' with /x,
        // c].
        if (incoming.isEmpty()) return existing
        val byId = existing.associateBy { it.mediaId }
        return incoming.map { ref ->
            byId[ref.mediaId]?.copyDescriptor(ref) ?: ref.toMediaItem()
        }
    }

    private fun MediaRef.toMediaItem() =
        MediaItem(mediaId = mediaId, kind = kind, mime = mime, size = size, filename = filename)

    private fun MediaItem.copyDescriptor(ref: MediaRef) =
        copy(kind = ref.kind, mime = ref.mime, size = ref.size, filename = ref.filename)

    private fun onMessageStart(lane: String, frame: Frame) {
        // With streaming off, no bubble is made. Later updates find no id and are dropped, and the
        // stop frame lands the final text as a new bubble.
        if (!streamingEnabled) return
        val p = decode<MessageStartPayload>(frame) ?: return
        updateLane(lane) { items ->
            if (items.any { it.id == p.messageId }) items
            else items + MessageItem(
                id = p.messageId,
                role = p.role,
                text = "",
                ts = 0L,
                streaming = true,
            )
        }
    }

    private fun onMessageUpdate(lane: String, frame: Frame) {
        val p = decode<MessageUpdatePayload>(frame) ?: return
        updateLane(lane) { items ->
            val idx = items.indexOfFirst { it.id == p.messageId }
            if (idx < 0) return@updateLane items
            val existing = items[idx] as? MessageItem ?: return@updateLane items
            val list = items.toMutableList()
            // The text is replaced, not appended, so each update carries the whole text so far.
            // Other fields wait for the stop frame.
            list[idx] = existing.copy(text = p.text)
            list
        }
    }

    private fun onMessageStop(lane: String, frame: Frame) {
        val p = decode<MessageStopPayload>(frame) ?: return
        updateLane(lane) { items ->
            val idx = items.indexOfFirst { it.id == p.messageId }
            // Here role is fixed to "assistant", whatever sent it.
            if (idx < 0) {
                // stop with no preceding start: land the final text directly
                return@updateLane items + MessageItem(
                    id = p.messageId,
                    role = "assistant",
                    text = p.finalText,
                    ts = p.ts ?: 0L,
                    reasoning = p.reasoning,
                    model = p.model,
                    tokens = p.tokens,
                    runtime = p.runtime,
                )
            }
            // An id held by a tool or picker leaves the list unchanged.
            val existing = items[idx] as? MessageItem ?: return@updateLane items
            val list = items.toMutableList()
            list[idx] = existing.copy(
                text = p.finalText,
                ts = p.ts ?: existing.ts,
                reasoning = p.reasoning,
                streaming = false,
                model = p.model,
                tokens = p.tokens,
                runtime = p.runtime ?: existing.runtime,
            )
            list
        }
    }

    private fun onToolStart(lane: String, frame: Frame) {
        val p = decode<ToolStartPayload>(frame) ?: return
        // The id is local, so later frames find this card by its index, not by id.
        val itemId = randomId("tool")
        updateLane(lane) { items ->
            // anchor the tool card to the last message bubble that is not streaming
            val anchor = items.lastOrNull { it is MessageItem && !it.streaming }?.id
            items + ToolItem(
                id = itemId,
                index = p.index,
                name = p.name,
                preview = p.preview,
                args = p.args,
                emoji = p.emoji,
                anchorId = anchor,
            )
        }
    }

    private fun onToolProgress(lane: String, frame: Frame) {
        val p = decode<ToolProgressPayload>(frame) ?: return
        updateLane(lane) { items ->
            val idx = items.indexOfLast {
                it is ToolItem && !it.done && it.index == p.index
            }
            if (idx < 0) return@updateLane items
            val existing = items[idx] as ToolItem
            val list = items.toMutableList()
            list[idx] = existing.copy(note = p.note)
            list
        }
    }

    private fun onToolEnd(lane: String, frame: Frame) {
        val p = decode<ToolEndPayload>(frame) ?: return
        updateLane(lane) { items ->
            val idx = items.indexOfLast {
                it is ToolItem && !it.done && it.index == p.index
            }
            if (idx < 0) return@updateLane items
            val existing = items[idx] as ToolItem
            val list = items.toMutableList()
            list[idx] = existing.copy(
                done = true,
                ok = p.ok,
                duration = p.duration,
                outputPreview = p.outputPreview,
            )
            list
        }
    }

    private fun onTodoUpdate(lane: String, frame: Frame) {
        val p = decode<TodoUpdatePayload>(frame) ?: return
        synchronized(lock) {
            val map = _todos.value.toMutableMap()
            // An empty to-do list removes the lane's entry instead of storing an empty list.
            if (p.todos.isEmpty()) map.remove(lane) else map[lane] = p.todos
            _todos.value = map
        }
    }

    private fun onCommentary(lane: String, frame: Frame) {
        val p = decode<CommentaryPayload>(frame) ?: return
        // gateway lifecycle notices ride commentary; they are not shown as bubbles
        if (isGatewayLifecycleNotice(p.text)) return
        updateLane(lane) { items ->
            if (items.any { it.id == p.messageId }) items
            else items + MessageItem(
                id = p.messageId,
                role = "assistant",
                text = p.text,
                ts = 0L,
                isCommentary = true,
            )
        }
    }

    // gateway lifecycle notices (online/restart/shutdown)
    private fun isGatewayLifecycleNotice(text: String): Boolean {
        val t = text.trim()
        // A substring match, so a notice embedded in longer text is also suppressed.
        return t.contains("Gateway restarting") ||
            t.contains("Gateway shutting down") ||
            t.contains("Gateway online")
    }

    private fun onMediaOffer(lane: String, frame: Frame) {
        val p = decode<MediaOfferPayload>(frame) ?: return
        updateLane(lane) { items ->
            if (items.any { it is MessageItem && it.media.any { m -> m.mediaId == p.mediaId } }) return@updateLane items
            val media = MediaItem(
                mediaId = p.mediaId,
                kind = p.kind,
                mime = p.mime,
                size = p.size,
                filename = p.filename,
            )
            val targetId = p.messageId
            // prefer the bubble the offer names, else the last assistant bubble
            val idx = if (targetId != null) {
                // A named target that is not in the lane leaves the list unchanged. The fallback
                // to the last assistant bubble applies only when no id is given.
                items.indexOfFirst { it.id == targetId }
            } else {
                items.indexOfLast { it is MessageItem && it.role == "assistant" }
            }
            if (idx >= 0) {
                // The offer is dropped when the found item is a tool or picker.
                val item = items[idx] as? MessageItem ?: return@updateLane items
                val list = items.toMutableList()
                list[idx] = item.copy(media = item.media + media)
                list
            } else {
                items
            }
        }
    }

    /**
     * Applies to every lane and to every copy of this media id, which keeps it even if the media
     * was attached to more than one bubble.
     */
    fun setMediaLocalPath(mediaId: String, localPath: String) {
        synchronized(lock) {
            mapLanes { items ->
                items.map { item ->
                    if (item is MessageItem) {
                        item.copy(
                            media = item.media.map { m ->
                                if (m.mediaId == mediaId) m.copy(localPath = localPath) else m
                            },
                        )
                    } else item
                }
            }
        }
    }

    private fun onPickerChoice(lane: String, frame: Frame) {
        val p = decode<PickerChoicePayload>(frame) ?: return
        updateLane(lane) { items ->
            if (items.any { it.id == p.pickerId }) items
            else items + PickerItem(id = p.pickerId, title = p.title, choices = p.choices, ts = nowMillis())
        }
    }

    fun resolvePicker(pickerId: String, value: String) {
        synchronized(lock) {
            // Only the first answer sticks, because a picker that already has a selection is
            // skipped.
            mapLanes { items ->
                items.map { item ->
                    if (item is PickerItem && item.id == pickerId && item.selected == null) {
                        item.copy(selected = value)
                    } else {
                        item
                    }
                }
            }
        }
    }

    fun markUnread(lane: String) {
        synchronized(lock) {
            val map = _unread.value.toMutableMap()
            // An absent lane counts from 0, so the first call stores 1.
            map[lane] = (map[lane] ?: 0) + 1
            _unread.value = map
        }
    }

    fun markLaneRead(lane: String) {
        synchronized(lock) {
            val map = _unread.value.toMutableMap()
            // Emits only when the lane had a count. Reading a lane with none leaves the flow
            // untouched.
            if (map.remove(lane) != null) _unread.value = map
        }
    }

    /**
     * Lanes with no entry read as 0.
     */
    fun unreadFor(lane: String): Int = _unread.value[lane] ?: 0

    fun markRead(messageId: String) {
        synchronized(lock) {
            mapLanes { items ->
                items.map { item ->
                    if (item is MessageItem && item.id == messageId && item.role == "user" && item.status != MsgStatus.Read) {
                        item.copy(pending = false, status = MsgStatus.Read)
                    } else {
                        item
                    }
                }
            }
        }
    }

    fun failMessage(messageId: String) {
        synchronized(lock) {
            mapLanes { items ->
                items.map { item ->
                    if (item is MessageItem && item.id == messageId && item.role == "user" && item.status != MsgStatus.Failed) {
                        item.copy(pending = false, status = MsgStatus.Failed)
                    } else {
                        item
                    }
                }
            }
        }
    }

    // drop these message ids from whatever lane holds them
    fun removeMessages(messageIds: Set<String>) {
        // An empty set returns before the lock is taken.
        if (messageIds.isEmpty()) return
        synchronized(lock) {
            mapLanes { items -> items.filter { it.id !in messageIds } }
        }
    }

    // finalize whatever was still running:
    //   • a streaming bubble keeps the text received so far and stops streaming
    //   • an open tool is marked done and failed
    // pending user bubbles are left untouched
    fun finalizeInterrupted() {
        // The when is used as a value, so it must cover every ChatItem kind, and a new kind needs
        // its own branch here.
        synchronized(lock) {
            mapLanes { items ->
                items.map { item ->
                    when (item) {
                        is ToolItem -> if (!item.done) item.copy(done = true, ok = false) else item
                        is MessageItem -> if (item.streaming) item.copy(streaming = false) else item
                        is PickerItem -> item
                    }
                }
            }
        }
    }

    // the user stopped a streaming reply: the bubble keeps the text received so far
    fun stopStreaming(messageId: String) {
        synchronized(lock) {
            mapLanes { items ->
                items.map { item ->
                    if (item is MessageItem && item.id == messageId && item.streaming) item.copy(streaming = false) else item
                }
            }
        }
    }

    // every user message still marked pending is marked failed
    fun failPending() {
        synchronized(lock) {
            mapLanes { items ->
                items.map { item ->
                    if (item is MessageItem && item.role == "user" && item.status == MsgStatus.Pending) {
                        item.copy(pending = false, status = MsgStatus.Failed)
                    } else {
                        item
                    }
                }
            }
        }
    }

    // a failed bubble being sent again goes back to pending
    fun rearmForRetry(lane: String, messageId: String) {
        // Only the named lane is searched, unlike failMessage, which scans every lane.
        updateLane(lane) { items ->
            items.map { item ->
                if (item is MessageItem && item.id == messageId && item.status == MsgStatus.Failed) {
                    item.copy(pending = true, status = MsgStatus.Pending)
                } else {
                    item
                }
            }
        }
    }

    fun loadHistory(lane: String, messages: List<MessageItem>) {
        updateLane(lane) { items ->
            val historyIds = messages.map { it.id }.toSet()
            // a failed user bubble is dropped only when history carries back the same text and media
            val serverUserTurns = messages.filter { it.role == "user" }
            val surviving = items.filter { item ->
                if (item !is MessageItem) return@filter true
                when {
                    item.id in historyIds -> false
                    // A failed user bubble with a history match is dropped, since the send did
                    // reach the server. Without a match it survives so it can be retried. Tools
                    // and pickers always survive.
                    item.role == "user" && item.status == MsgStatus.Failed ->
                        serverUserTurns.none { s ->
                            s.text == item.text &&
                                s.media.map { it.mediaId } == item.media.map { it.mediaId }
                        }
                    else -> true
                }
            }
            // timestamp per item id: the last real stamp at or above it in the lane,
            // replaced by the history stamp where history has one
            val lastRealAbove = HashMap<String, Long>()
            // Walks the current items in order and gives each id its own positive ts, or else the
            // last positive one seen above it. For example, [m1 ts 100, tool t1, m2 ts 0, m3 ts
            // 250] maps to m1 100, t1 100, m2 100, m3 250.
            run {
                var carry = 0L
                for (m in items) {
                    val ts = (m as? MessageItem)?.ts?.takeIf { it > 0 } ?: carry
                    if (ts > 0) carry = ts
                    lastRealAbove[m.id] = ts
                }
            }
            for (m in messages) {
                if (m.ts > 0) lastRealAbove[m.id] = m.ts
            }
            // unstamped rows sort last; a tool takes the stamp of its anchor bubble
            (messages + surviving).sortedBy { item ->
                when (item) {
                    is MessageItem -> item.ts.takeIf { it > 0 } ?: Long.MAX_VALUE
                    is ToolItem -> lastRealAbove[item.anchorId]?.takeIf { it > 0 } ?: Long.MAX_VALUE
                    is PickerItem -> item.ts.takeIf { it > 0 } ?: Long.MAX_VALUE
                }
            }
        }
    }

    // replace the lanes with a cached snapshot; in each lane, messages without a timestamp
    // move after the other items, keeping their relative order
    fun loadFromCache(lanes: Map<String, List<ChatItem>>) {
        // An empty snapshot returns early and leaves the current lanes as they are, rather than
        // clearing them.
        if (lanes.isEmpty()) return
        synchronized(lock) {
            _lanes.value = lanes.mapValues { (_, items) ->
                val (unstamped, stamped) = items.partition { (it as? MessageItem)?.ts == 0L }
                stamped + unstamped
            }
        }
    }

    fun clear() {
        // The current lane and streamingEnabled are left as they were.
        synchronized(lock) {
            _lanes.value = emptyMap()
            _unread.value = emptyMap()
            _todos.value = emptyMap()
        }
    }

    companion object {
        const val DEFAULT_LANE = "default"

        fun randomId(prefix: String): String {
            // The prefix is followed by a ten-digit number from the range nextLong draws in, which
            // includes the lower bound and excludes the upper one.
            val n = Random.nextLong(1_000_000_000L, 9_999_999_999L)
            return "$prefix$n"
        }
    }
}
