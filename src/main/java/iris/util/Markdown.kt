package iris.util

/**
 * Trim multi-line markdown by dropping any leading blank lines.
 */
fun String.prepareForMarkdown(): String {
    val lines = split("\n")
    var start = 0
    // Whitespace-only lines count as blank; trailing blank lines are kept.
    while (start < lines.size && lines[start].isBlank()) start++
    return lines.drop(start).joinToString("\n")
}

/**
 * CommonMark hardbreak: two trailing spaces on a line turn its newline into a line break.
 * Without this, single newlines collapse as soft-breaks. Skip fenced code (``` / ~~~) and
 * blank lines so we don't add trailing whitespace where it has no effect.
 */
fun String.preserveNewlinesAsHardBreaks(): String {
    var inFence = false
    return split("\n").map { line ->
        val trimmed = line.trimStart()
        // A fence line flips the state and stays unchanged; an unclosed fence leaves every later
        // line unchanged.
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            inFence = !inFence
            line
        } else if (!inFence && !line.isBlank()) {
            line + "  "
        } else line
    }.joinToString("\n")
}

/**
 * Streaming variant of [preserveNewlinesAsHardBreaks] — skips the hard break on the
 * last line, which is the one still being typed.
 */
fun String.preserveNewlinesAsHardBreaksStreaming(): String {
    val lines = split("\n")
    val last = lines.lastIndex
    var inFence = false
    return lines.mapIndexed { i, line ->
        val trimmed = line.trimStart()
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            inFence = !inFence
            line
        } else if (!inFence && i != last && line.isNotBlank()) {
            line + "  "
        } else line
    }.joinToString("\n")
}

/**
 * Returns the suffix of [next] that extends [last], or null if [next] is not a
 * clean extension (rewrite, finalize-shorter, or unrelated chunk).
 */
fun appendChunk(last: String, next: String): String? =
    if (next.startsWith(last)) next.substring(last.length) else null

/**
 * Chars to reveal per tick: 0 when nothing remains, the whole rest when more than
 * two seconds' worth is pending, otherwise the per-tick pace (at least 1).
 */
internal fun revealStep(
    remaining: Int,
    charsPerSecond: Double,
    tickSeconds: Double,
): Int = if (remaining <= 0) {
    0
} else if (remaining <= 2.0 * charsPerSecond) {
    maxOf(1, (charsPerSecond * tickSeconds).toInt())
} else {
    remaining
}

// Default and bounds for the stream smoothness setting.
internal const val STREAM_SMOOTHNESS_DEFAULT: Float = 0.4f
/**
 * These bounds keep streamCharsPerSecond within 75..300 cps (60 / 0.8 to 60 / 0.2); the default
 * 0.4 gives 150.
 */
internal const val STREAM_SMOOTHNESS_MIN: Float = 0.2f
internal const val STREAM_SMOOTHNESS_MAX: Float = 0.8f

/** Effective typewriter cps for a smoothness value; higher smoothness = slower. */
internal fun streamCharsPerSecond(smoothness: Float): Double =
    60.0 / smoothness.coerceIn(STREAM_SMOOTHNESS_MIN, STREAM_SMOOTHNESS_MAX)
