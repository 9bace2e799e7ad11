package iris.media

import java.security.MessageDigest

/** Incremental SHA-256; [hex] gives the lowercase hex digest. */
class Sha256 {
    private val digest = MessageDigest.getInstance("SHA-256")

    fun update(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) =
        digest.update(bytes, offset, length)

    fun hex(): String = digest.digest().joinToString("") { "%02x".format(it) }
}
