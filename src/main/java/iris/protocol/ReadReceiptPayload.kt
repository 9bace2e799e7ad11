package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper for the message_id of a message that has been read.
 */
@Serializable
data class ReadReceiptPayload(
 @SerialName("message_id") val messageId: String,
)
