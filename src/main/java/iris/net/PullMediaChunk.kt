/*
 * Wraps onChunk in a lambda that forwards each chunk unchanged.
 */
package iris.net

internal fun pullMediaChunk(onChunk: suspend (ByteArray) -> Unit): suspend (ByteArray) -> Unit =
    { bytes ->
        onChunk(bytes)
    }
