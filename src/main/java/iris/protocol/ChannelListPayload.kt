package iris.protocol

import kotlinx.serialization.Serializable

/** The list of channels. */
@Serializable data class ChannelListPayload(val channels: List<ChannelInfo> = emptyList())
