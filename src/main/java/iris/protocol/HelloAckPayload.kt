package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Payload of a hello acknowledgement. */
@Serializable
data class HelloAckPayload(
    @SerialName("server_caps") val serverCaps: ServerCaps = ServerCaps(),
    @SerialName("sync_cursor") val syncCursor: Long = 0L,
    val channels: List<ChannelInfo> = emptyList(),
    @SerialName("last_pushed_cursor") val lastPushedCursor: Long = 0L,
    @SerialName("device_token") val deviceToken: String = "",
)
