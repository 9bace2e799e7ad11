package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A new channel, or a thread under [parentChatId]. */
@Serializable
data class ChannelCreatePayload(
    val name: String,
    val kind: String = "channel",
    @SerialName("parent_chat_id") val parentChatId: String? = null,
)
