package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The channel or thread the gateway deleted. */
@Serializable
data class ChannelDeletedPayload(
    @SerialName("chat_id") val chatId: String,
)
