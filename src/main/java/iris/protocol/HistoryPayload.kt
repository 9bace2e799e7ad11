/*
 * Holds one page of history messages, flagged when more remain.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent keys still decode.
 */
@Serializable
data class HistoryPayload(
    val messages: List<HistoryMessage> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("oldest_message_id") val oldestMessageId: String? = null
)
