/*
 * Carries a message's final state, keyed by the message_id JSON name, for kotlinx serialization.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only message_id and final_text must be present; every other field decodes as null when absent.
 */
@Serializable
data class MessageStopPayload(
    @SerialName("message_id")
    val messageId: String,
    @SerialName("final_text")
    val finalText: String,
    val reasoning: String? = null,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val ts: Long? = null,
)
