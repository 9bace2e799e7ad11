/*
 * Serializable acknowledgement of a media upload: a success flag plus a reference string.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reference is a plain string under wire key "media_ref", not a MediaRef object.
 */
@Serializable
data class MediaUploadAckPayload(
    val ok: Boolean,
    @SerialName("media_ref") val mediaRef: String,
)
