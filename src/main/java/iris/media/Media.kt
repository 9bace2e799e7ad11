package iris.media

import iris.protocol.KIND_AUDIO
import iris.protocol.KIND_DOCUMENT
import iris.protocol.KIND_IMAGE
import iris.protocol.KIND_VIDEO

private val MEDIA_ID = Regex("[A-Za-z0-9_-]{1,128}")

/** Whether [id] is safe to put into `/v1/media/{id}` and a file name: letters, digits, `_`, `-`. */
fun isValidMediaId(id: String): Boolean = MEDIA_ID.matches(id)

/** Media kind of a mime type: image, audio, video, else document. */
fun kindFromMime(mime: String): String = when (mime.substringBefore('/').lowercase()) {
    "image" -> KIND_IMAGE
    "audio" -> KIND_AUDIO
    "video" -> KIND_VIDEO
    else -> KIND_DOCUMENT
}
