package iris.protocol

import kotlinx.serialization.Serializable

/** Turns a channel's automation on or off. */
@Serializable data class ChannelSetAutomationPayload(val on: Boolean)
