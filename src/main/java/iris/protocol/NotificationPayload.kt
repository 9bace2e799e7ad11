/*
 * Defines a serializable notification message in which kind, title and body are always required.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The chat_id, thread_id and ts fields may be omitted and then default to null.
 */
@Serializable
data class NotificationPayload(
    val kind: String,
    val title: String,
    val body: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
    val ts: Long? = null,
)
