package iris.protocol

import kotlinx.serialization.Serializable

/** The new name for a channel. */
@Serializable data class ChannelRenamePayload(val name: String)
