/*
 * Serializable payload listing the IDs of deleted messages.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "message_ids" key may be absent on decode, which yields an empty list.
 */
@Serializable
data class MessageDeletedPayload(
    @SerialName("message_ids") val messageIds: List<String> = emptyList(),
)
