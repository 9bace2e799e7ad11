package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Marks the start of a new message; [role] defaults to "assistant". */
@Serializable
data class MessageStartPayload(
    @SerialName("message_id") val messageId: String,
    val role: String = "assistant",
)
