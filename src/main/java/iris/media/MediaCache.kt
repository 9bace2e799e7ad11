package iris.media

import java.io.File
import java.io.FileOutputStream

/**
 * Media pulled from the gateway, one file per media id under `baseDir/media`. The file name is
 * the id plus an extension taken from the mime type.
 */
class MediaCache(baseDir: String) {
    private val dir = File(baseDir, "media")

    private fun fileFor(mediaId: String, mime: String): File {
        require(isValidMediaId(mediaId)) { "invalid media id" }
        val ext = mime.substringAfter('/', "").substringBefore(';').filter { it.isLetterOrDigit() }.take(8)
        return File(dir, if (ext.isEmpty()) mediaId else "$mediaId.$ext")
    }

    /** Path of the cached file, or null when it is not cached (or empty). */
    fun path(mediaId: String, mime: String): String? =
        fileFor(mediaId, mime).takeIf { it.isFile && it.length() > 0L }?.absolutePath

    /** Opens a writer that (re)creates the cached file. */
    fun openWriter(mediaId: String, mime: String): Writer {
        dir.mkdirs()
        return Writer(fileFor(mediaId, mime))
    }

    /** Deletes the cached file, if any. */
    fun remove(mediaId: String, mime: String) {
        fileFor(mediaId, mime).delete()
    }

    class Writer internal constructor(file: File) {
        val path: String = file.absolutePath
        private val out = FileOutputStream(file)

        fun write(bytes: ByteArray) = out.write(bytes)

        fun close() = out.close()
    }
}
