package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Search request payload.
 * `scope` defaults to `"all"`; [chatId], [threadId] and [limit] are optional.
 */
@Serializable
data class SearchPayload(
    val query: String,
    val scope: String = "all",
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
    val limit: Int? = null,
)
