package iris.state

/** Level of detail shown for tool calls. */
enum class ToolDetail {
    EVERYTHING, TRUNCATED, NOTHING;

    companion object {
        /**
         * Matching ignores case; an unknown name falls back to TRUNCATED.
         */
        fun fromName(name: String): ToolDetail = entries.find { it.name.equals(name, ignoreCase = true) } ?: TRUNCATED
    }
}
