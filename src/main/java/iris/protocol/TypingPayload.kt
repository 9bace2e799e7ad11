package iris.protocol

import kotlinx.serialization.Serializable

/**
 * typing — start/stop indicator.
 */
@Serializable
data class TypingPayload(val on: Boolean)
