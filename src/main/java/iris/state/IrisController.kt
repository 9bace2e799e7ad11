package iris.state

import iris.data.MediaItem
import iris.data.MessageItem
import iris.protocol.HistoryMessage

// System messages posted around a gateway restart.
private const val GATEWAY_RESTARTING_MSG =
    "⚠️ Gateway restarting — Your current task will be interrupted. " +
        "Send any message after restart and I'll try to resume where you left off."
/**
 * This is the same text the connection collector posts after an announced restart.
 */
private const val GATEWAY_ONLINE_MSG =
    "♻️ Gateway online — Hermes is back and ready."

/**
 * A null ts becomes 0L and null media becomes an empty list.
 */
private fun HistoryMessage.toMessageItem(): MessageItem = MessageItem(
    id = messageId, role = role, text = text, ts = ts ?: 0L,
    reasoning = reasoning,
    model = model, tokens = tokens, runtime = runtime,
    media = (media ?: emptyList()).map { MediaItem(it.mediaId, it.kind, it.mime, it.size, it.filename) },
)
