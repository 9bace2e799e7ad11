/*
 * Serializable payload with one required boolean field, on; decoding fails when it is absent.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelFavoritePayload(
    val on: Boolean,
)
