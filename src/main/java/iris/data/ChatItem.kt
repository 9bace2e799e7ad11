package iris.data

/** One entry in a chat's lane. */
sealed interface ChatItem {
    /**
     * Matched against a tool's anchorId when lanes are rebuilt from the cache.
     */
    val id: String
}
