/*
 * Pairs commentary text with a message ID, which is serialized under the key message_id.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentaryPayload(
    @SerialName("message_id") val messageId: String,
    val text: String,
)
