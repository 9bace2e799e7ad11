/*
 * Pairs a message_id with new text; both keys must be present to decode.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageUpdatePayload(
    @SerialName("message_id")
    val messageId: String,
    val text: String,
)
