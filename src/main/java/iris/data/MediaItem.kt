package iris.data

import kotlinx.serialization.Serializable

/** A chat attachment; [localPath] is optional and defaults to null. */
@Serializable
data class MediaItem(
    val mediaId: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val filename: String,
    val localPath: String? = null,
)
