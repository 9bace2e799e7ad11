package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single search hit. */
@Serializable
data class SearchHit(
    @SerialName("message_id") val messageId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("thread_id") val threadId: String? = null,
    val role: String,
    val snippet: String,
    val ts: Long,
)
