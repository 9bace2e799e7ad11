package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Media reference metadata. Wire key is "media_id". */
@Serializable
data class MediaRef(
    @SerialName("media_id") val mediaId: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val filename: String,
)
