package iris.protocol

import kotlinx.serialization.Serializable

/**
 * Mid-flight progress for a running tool call.
 */
@Serializable
data class ToolProgressPayload(
    val index: Int,
    val name: String,
    val note: String? = null,
)
