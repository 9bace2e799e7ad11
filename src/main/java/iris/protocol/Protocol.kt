package iris.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Protocol version spoken by this client. */
const val PROTOCOL_VERSION = 1

// ─ Frame type names ──────────────────────────────────────────────────────────

const val TYPE_MESSAGE_SEND = "message.send"
const val TYPE_MESSAGE_START = "message.start"
const val TYPE_MESSAGE_STOP = "message.stop"
const val TYPE_CHANNEL_LIST = "channel.list"
const val TYPE_CHANNEL_CREATE = "channel.create"
const val TYPE_CHANNEL_RENAME = "channel.rename"
const val TYPE_CHANNEL_SET_DEFAULT = "channel.set_default"
const val TYPE_CHANNEL_FAVORITE = "channel.favorite"
const val TYPE_CHANNEL_SET_AUTOMATION = "channel.set_automation"
const val TYPE_CHANNEL_ICON = "channel.icon"
const val TYPE_CHANNEL_DELETE = "channel.delete"
const val TYPE_SYNC = "sync"
const val TYPE_HISTORY = "history"
const val TYPE_MESSAGE_DELETE = "message.delete"
const val TYPE_MESSAGE_UPDATE = "message.update"
const val TYPE_READ_RECEIPT = "read.receipt"
const val TYPE_SEARCH = "search"
const val TYPE_COMMANDS_CATALOG = "commands.catalog"
const val TYPE_PICKER_SELECT = "picker.select"
const val TYPE_FCM_REGISTER = "fcm.register"

const val TYPE_HELLO_ACK = "hello.ack"
const val TYPE_COMMENTARY = "commentary"
const val TYPE_TYPING = "typing"
const val TYPE_MESSAGE = "message"
const val TYPE_TODO_UPDATE = "todo.update"
const val TYPE_TOOL_START = "tool.start"
const val TYPE_TOOL_PROGRESS = "tool.progress"
const val TYPE_TOOL_END = "tool.end"
const val TYPE_MEDIA_OFFER = "media.offer"
const val TYPE_MEDIA_UPLOAD_ACK = "media.upload.ack"
const val TYPE_CHANNEL_CREATED = "channel.created"
const val TYPE_CHANNEL_RENAMED = "channel.renamed"
const val TYPE_CHANNEL_DELETED = "channel.deleted"
const val TYPE_NOTIFICATION = "notification"
const val TYPE_MESSAGE_DELETED = "message.deleted"
const val TYPE_SEARCH_RESULTS = "search.results"
const val TYPE_PICKER_CHOICE = "picker.choice"
const val TYPE_SYNC_DONE = "sync.done"
const val TYPE_ERROR = "error"
const val TYPE_STATUS = "status"

// ─ Notification kinds ────────────────────────────────────────────────────────

const val NOTIF_APPROVAL = "approval"
const val NOTIF_CLARIFY = "clarify"
/**
 * All three kinds defined here are in HIGH_PRIORITY_NOTIF_KINDS below, so a kind added here is not
 * high priority unless it is also added to that set.
 */
const val NOTIF_CRON = "cron"

/** Notification kinds treated as high priority. */
val HIGH_PRIORITY_NOTIF_KINDS = setOf(NOTIF_APPROVAL, NOTIF_CLARIFY, NOTIF_CRON)

// ─ Todo status constants ─────────────────────────────────────────────────────

const val TODO_PENDING = "pending"
const val TODO_IN_PROGRESS = "in_progress"
const val TODO_COMPLETED = "completed"
const val TODO_CANCELLED = "cancelled"

// ─ Media kind constants ──────────────────────────────────────────────────────

const val KIND_IMAGE = "image"
const val KIND_DOCUMENT = "document"
const val KIND_AUDIO = "audio"
const val KIND_VIDEO = "video"

// ─ Message roles ─────────────────────────────────────────────────────────────

const val ROLE_USER = "user"
const val ROLE_ASSISTANT = "assistant"

// ─ Builder helpers ───────────────────────────────────────────────────────────

fun messageSendFrame(
    id: Int,
    chatId: String,
    text: String,
    threadId: String? = null,
    mediaRefs: List<String> = emptyList(),
    autoThread: Boolean = false,
): Frame {
    // Only the text, media references and auto-thread flag go into the payload, while chat and
    // thread ids go on the envelope; with the defaults, a plain send carries an empty mediaRefs
    // list and autoThread false.
    val payload = MessageSendPayload(
        text = text,
        mediaRefs = mediaRefs,
        autoThread = autoThread,
    )
    return Frame(
        type = TYPE_MESSAGE_SEND,
        id = id,
        chatId = chatId,
        threadId = threadId,
        payload = IrisJson.instance.encodeToJsonElement(MessageSendPayload.serializer(), payload),
    )
}

fun channelCreateFrame(
    id: Int,
    name: String,
    kind: String = "channel",
    parentChatId: String? = null,
): Frame {
    // No chatId is given to the envelope here; an optional parent is named inside the payload
    // instead, and kind defaults to "channel".
    val payload = ChannelCreatePayload(name = name, kind = kind, parentChatId = parentChatId)
    return Frame(
        type = TYPE_CHANNEL_CREATE,
        id = id,
        payload = IrisJson.instance.encodeToJsonElement(ChannelCreatePayload.serializer(), payload),
    )
}

fun channelRenameFrame(id: Int, chatId: String, name: String): Frame {
    // The envelope chatId picks the channel to rename; the payload holds only the new name.
    val payload = ChannelRenamePayload(name = name)
    return Frame(
        type = TYPE_CHANNEL_RENAME,
        id = id,
        chatId = chatId,
        payload = IrisJson.instance.encodeToJsonElement(ChannelRenamePayload.serializer(), payload),
    )
}

/**
 * There is no payload, so the envelope chatId alone names the target, as in channelDeleteFrame;
 * channelListFrame carries neither chat nor payload.
 */
fun channelSetDefaultFrame(id: Int, chatId: String): Frame =
    Frame(type = TYPE_CHANNEL_SET_DEFAULT, id = id, chatId = chatId)

fun channelFavoriteFrame(id: Int, chatId: String, on: Boolean): Frame {
    // channelSetAutomationFrame below uses the same single on flag and differs only in frame type
    // and payload class.
    val payload = ChannelFavoritePayload(on = on)
    return Frame(
        type = TYPE_CHANNEL_FAVORITE,
        id = id,
        chatId = chatId,
        payload = IrisJson.instance.encodeToJsonElement(ChannelFavoritePayload.serializer(), payload),
    )
}

fun channelSetAutomationFrame(id: Int, chatId: String, on: Boolean): Frame {
    val payload = ChannelSetAutomationPayload(on = on)
    return Frame(
        type = TYPE_CHANNEL_SET_AUTOMATION,
        id = id,
        chatId = chatId,
        payload = IrisJson.instance.encodeToJsonElement(ChannelSetAutomationPayload.serializer(), payload),
    )
}

fun channelIconFrame(id: Int, chatId: String, icon: String?, color: String?): Frame {
    val payload = ChannelIconPayload(icon = icon, color = color)
    return Frame(
        type = TYPE_CHANNEL_ICON,
        id = id,
        chatId = chatId,
        payload = IrisJson.instance.encodeToJsonElement(ChannelIconPayload.serializer(), payload),
    )
}

fun channelDeleteFrame(id: Int, chatId: String): Frame =
    Frame(type = TYPE_CHANNEL_DELETE, id = id, chatId = chatId)

fun channelListFrame(id: Int): Frame =
    Frame(type = TYPE_CHANNEL_LIST, id = id)

fun searchFrame(
    id: Int,
    query: String,
    scope: String,
    chatId: String? = null,
    threadId: String? = null,
): Frame {
    // chatId and threadId are written twice, once into the payload and once onto the envelope, and
    // both stay null for a search not tied to a chat or thread; scope is passed through as a free
    // string.
    val payload = SearchPayload(query = query, scope = scope, chatId = chatId, threadId = threadId)
    return Frame(
        type = TYPE_SEARCH,
        id = id,
        chatId = chatId,
        threadId = threadId,
        payload = IrisJson.instance.encodeToJsonElement(SearchPayload.serializer(), payload),
    )
}

fun commandsCatalogFrame(id: Int): Frame =
    Frame(type = TYPE_COMMANDS_CATALOG, id = id)

fun pickerSelectFrame(id: Int, pickerId: String, value: String): Frame =
    Frame(
        type = TYPE_PICKER_SELECT,
        id = id,
        payload = buildJsonObject {
            // These keys are written by hand, and picker_id matches the serial name in
            // PickerChoicePayload, so the pickerId from a received choice can be sent back
            // unchanged along with the chosen value.
            put("picker_id", pickerId)
            put("value", value)
        },
    )

fun syncFrame(id: Int, cursor: Long): Frame {
    // The caller supplies the Long cursor; this builder neither tracks nor advances it.
    val payload = SyncPayload(cursor = cursor)
    return Frame(
        type = TYPE_SYNC,
        id = id,
        payload = IrisJson.instance.encodeToJsonElement(SyncPayload.serializer(), payload),
    )
}

fun historyFrame(
    id: Int,
    chatId: String,
    threadId: String? = null,
    beforeMessageId: String? = null,
    limit: Int = 50,
): Frame {
    // Paging fields go in a hand-built payload, while chat and thread stay on the envelope.
    return Frame(
        type = TYPE_HISTORY,
        id = id,
        chatId = chatId,
        threadId = threadId,
        payload = buildJsonObject {
            // A null before_message_id is left out, not written as null, so historyFrame(1, "c")
            // gives the payload {"limit":50}.
            beforeMessageId?.let { put("before_message_id", it) }
            put("limit", limit)
        },
    )
}

fun messageDeleteFrame(
    id: Int,
    chatId: String,
    messageIds: List<String>,
    threadId: String? = null,
): Frame {
    return Frame(
        type = TYPE_MESSAGE_DELETE,
        id = id,
        chatId = chatId,
        threadId = threadId,
        payload = buildJsonObject {
            // Each id becomes a JSON string and order is kept, so listOf("a", "b") gives
            // {"message_ids":["a","b"]}; an empty list still sends an empty array.
            put("message_ids", JsonArray(messageIds.map { JsonPrimitive(it) }))
        },
    )
}

/**
 * Asks the gateway to stop streaming the reply [messageId] on its lane.
 */
fun messageStopFrame(
    id: Int,
    chatId: String,
    messageId: String,
    threadId: String? = null,
): Frame =
    Frame(
        type = TYPE_MESSAGE_STOP,
        id = id,
        chatId = chatId,
        threadId = threadId,
        payload = buildJsonObject { put("message_id", messageId) },
    )

fun fcmRegisterFrame(fcmToken: String? = null, ntfyTopic: String? = null): Frame {
    // Unlike every other builder here, this one takes no request id and passes none to Frame; both
    // token fields are optional, so either one, both or neither may be set.
    val payload = FcmRegisterPayload(fcmToken = fcmToken, ntfyTopic = ntfyTopic)
    return Frame(
        type = TYPE_FCM_REGISTER,
        payload = IrisJson.instance.encodeToJsonElement(FcmRegisterPayload.serializer(), payload),
    )
}
