package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** History message entry. */
@Serializable
data class HistoryMessage(
    /** Message id, serialized as message_id. */
    @SerialName("message_id") val messageId: String,
    /** Sender role. */
    val role: String,
    val text: String,
    /** Optional reasoning text. */
    val reasoning: String? = null,
    /** Model identifier. */
    val model: String? = null,
    /** Token count. */
    val tokens: Int? = null,
    /** Runtime metadata. */
    val runtime: RuntimeMeta? = null,
    /** Timestamp. */
    val ts: Long? = null,
    /** Media references. */
    val media: List<MediaRef>? = null,
)
