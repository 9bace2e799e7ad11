/*
 * Holds one chat message as an immutable, serializable record that plugs into the ChatItem type,
 * pairing its text with optional metadata.
 */
package iris.data

import iris.protocol.RuntimeMeta
import kotlinx.serialization.Serializable

/**
 * Every field after ts has a default, so a plain message needs only id, role, text and timestamp,
 * and it starts as Sent and not pending.
 */
@Serializable
data class MessageItem(
    override val id: String,
    val role: String,
    val text: String,
    val ts: Long,
    val pending: Boolean = false,
    val status: MsgStatus = MsgStatus.Sent,
    val reasoning: String? = null,
    val isCommentary: Boolean = false,
    val streaming: Boolean = false,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val media: List<MediaItem> = emptyList(),
    val isSystem: Boolean = false,
) : ChatItem
