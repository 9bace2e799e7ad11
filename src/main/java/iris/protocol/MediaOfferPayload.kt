/*
 * Carries the metadata of an offered media item, with snake_case keys for its ids.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only messageId may be absent when decoding.
 */
@Serializable
data class MediaOfferPayload(
    @SerialName("media_id") val mediaId: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val filename: String,
    @SerialName("message_id") val messageId: String? = null
)
