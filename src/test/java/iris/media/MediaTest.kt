/*
 * Covers the media helpers. MediaCache maps a media id plus a MIME type to a file under a temp
 * root, and files are written through openWriter. Sha256 hashes byte slices fed in several calls.
 * isValidMediaId and kindFromMime classify ids and MIME types.
 */
package iris.media

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaTest {
    @Test
    fun cacheWritesFindsAndRemovesByIdAndMime() {
        val cache = MediaCache(Files.createTempDirectory("media").toString())
        assertNull(cache.path("m1", "image/png"))
        val writer = cache.openWriter("m1", "image/png")
        // The two writes must be joined in the single file at writer.path, which path() finds once
        // the writer is closed.
        writer.write("ab".toByteArray())
        writer.write("c".toByteArray())
        writer.close()
        assertEquals(writer.path, cache.path("m1", "image/png"))
        assertEquals("abc", java.io.File(writer.path).readText())
        // The same id with another MIME type is a different entry, so the lookup misses.
        assertNull(cache.path("m1", "application/pdf"))
        cache.remove("m1", "image/png")
        assertNull(cache.path("m1", "image/png"))
    }

    @Test
    fun sha256InChunksMatchesTheKnownDigest() {
        val sha = Sha256()
        val bytes = "xxabcyy".toByteArray()
        // The offsets take "ab" and then "c" out of "xxabcyy", so the result must equal the digest
        // of the plain bytes "abc", with the padding ignored.
        sha.update(bytes, 2, 2)
        sha.update(bytes, 4, 1)
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha.hex())
    }

    @Test
    fun mediaIdsThatCouldLeaveThePathAreRejected() {
        assertTrue(isValidMediaId("med_0123-abc"))
        // Ids with a path separator or a ".." segment, and the empty id, must be refused; letters,
        // digits, "_" and "-" pass.
        assertFalse(isValidMediaId("../secret"))
        assertFalse(isValidMediaId("a/b"))
        assertFalse(isValidMediaId(""))
        assertEquals("image", kindFromMime("image/jpeg"))
        assertEquals("document", kindFromMime("application/pdf"))
    }
}
