/*
 * Serializable payload with two optional strings, icon and color, each defaulting to null when
 * missing.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelIconPayload(
    val icon: String? = null,
    val color: String? = null,
)
