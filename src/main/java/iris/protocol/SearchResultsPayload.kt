/*
 * Carries a search query, its scope, and the hits found.
 */
package iris.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding input without hits yields an empty list.
 */
@Serializable
data class SearchResultsPayload(
    val query: String,
    val scope: String,
    val hits: List<SearchHit> = emptyList()
)
