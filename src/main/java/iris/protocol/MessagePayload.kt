/*
 * Describes one message in serialized form, with snake_case keys for the message id and the reply
 * target.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only messageId, role and text are required; every other field falls back to its
 * default if missing.
 */
@Serializable
data class MessagePayload(
    @SerialName("message_id") val messageId: String,
    val role: String,
    val text: String,
    val reasoning: String? = null,
    @SerialName("reply_to") val replyTo: String? = null,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val ts: Long? = null,
    /** Attached media references. */
    val media: List<MediaRef> = emptyList(),
)
