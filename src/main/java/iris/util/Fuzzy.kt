package iris.util

/**
 * Tight subsequence fuzzy score. An empty query scores 0 and a prefix match
 * scores 1. Otherwise the query must be a subsequence of the target: each
 * matched char adds 1 when it directly follows the previous match and 4 when
 * it doesn't, so runs score lower than scattered matches. Returns -1 when the
 * query is not a subsequence.
 */
fun fuzzyScore(query: String, target: String): Int {
    val q = query.lowercase()
    if (q.isEmpty()) return 0
    val t = target.lowercase()
    if (t.startsWith(q)) return 1
    var ti = 0
    var qi = 0
    var score = 0
    // -2 keeps the first match from counting as adjacent, even at index 0 where ti - 1 is -1.
    var lastMatch = -2
    while (ti < t.length) {
        if (t[ti] == q[qi]) {
            // Example: "ac" in "abc" scores 4 + 4 = 8, while "bc" scores 4 + 1 = 5.
            score += if (lastMatch == ti - 1) 1 else 4
            lastMatch = ti
            qi++
            if (qi == q.length) return score
        }
        ti++
    }
    return -1
}
