/*
 * Serializable body for sending a message: text, plus an optional reply target, media references
 * and auto-thread flag.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from incoming JSON and still decode.
 */
@Serializable
data class MessageSendPayload(
    val text: String,
    @SerialName("reply_to") val replyTo: String? = null,
    @SerialName("media_refs") val mediaRefs: List<String> = emptyList(),
    @SerialName("auto_thread") val autoThread: Boolean = false,
)
