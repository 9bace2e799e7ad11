/*
 * Plain JUnit tests, without Robolectric, for parsing pairing links, fuzzy scoring, comparing
 * release versions and the markdown helpers, each checked on fixed inputs.
 */
package iris.util

import iris.net.ReleaseCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilTest {
    @Test
    fun pairLinkParse() {
        // The scheme matches regardless of case, secure=1 gives https, and the token is
        // URL-decoded and trimmed. In the next case secure=yes still gives http and the port
        // defaults to 8791.
        assertEquals(
            PairLink("https://gw.example:9000", "a b"),
            PairLink.parse("IRIS://pair?host=gw.example&port=9000&secure=1&token=%20a%20b%20"),
        )
        assertEquals(PairLink("http://h:8791", "t"), PairLink.parse("iris://pair?host=h&token=t&secure=yes"))
        // A path after pair, a non-numeric or out-of-range port, a missing token or another scheme
        // each give null.
        assertNull(PairLink.parse("iris://pair/?host=h&token=t"))
        assertNull(PairLink.parse("iris://pair?host=h&token=t&port=x"))
        assertNull(PairLink.parse("iris://pair?host=h&token=t&port=70000"))
        assertNull(PairLink.parse("iris://pair?host=h"))
        assertNull(PairLink.parse("http://pair?host=h&token=t"))
    }

    @Test
    fun fuzzyScoreRanksPrefixThenRunsThenScattered() {
        assertEquals(0, fuzzyScore("", "anything"))
        // The fixed values: an empty query 0, a case-insensitive prefix 1, a contiguous run 5, a
        // scattered match 8 and an out-of-order query -1.
        assertEquals(1, fuzzyScore("HE", "help"))
        assertEquals(5, fuzzyScore("bc", "abc"))
        assertEquals(8, fuzzyScore("ac", "abc"))
        assertEquals(-1, fuzzyScore("ca", "abc"))
    }

    @Test
    fun releaseIsNewer() {
        // Parts compare as numbers, so 10 beats 9; 1.2 and 1.2.0 count as equal, and the
        // non-numeric tag is not newer.
        assertTrue(ReleaseCheck.isNewer("0.6.10", "0.6.9"))
        assertTrue(ReleaseCheck.isNewer("1.3", "1.2.9"))
        assertFalse(ReleaseCheck.isNewer("1.2", "1.2.0"))
        assertFalse(ReleaseCheck.isNewer("1.1.9", "1.2"))
        assertFalse(ReleaseCheck.isNewer("latest", "1.0"))
    }

    @Test
    fun markdownHelpers() {
        val text = "\n \nline one\nline two\n\n```\ncode\n```\nlast"
        assertEquals(
            "line one  \nline two  \n\n```\ncode\n```\nlast  ",
            text.prepareForMarkdown().preserveNewlinesAsHardBreaks(),
        )
        assertEquals("a  \n~~~\nb\n~~~\nc", "a\n~~~\nb\n~~~\nc".preserveNewlinesAsHardBreaksStreaming())
        // The tail is returned when the new text extends the old one; otherwise the result is
        // null.
        assertEquals(" more", appendChunk("some", "some more"))
        assertNull(appendChunk("some", "sum"))
        assertEquals(0, revealStep(0, 150.0, 0.05))
        assertEquals(7, revealStep(100, 150.0, 0.05))
        assertEquals(400, revealStep(400, 150.0, 0.05))
    }
}
