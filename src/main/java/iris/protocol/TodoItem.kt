package iris.protocol

import kotlinx.serialization.Serializable

/**
 * A single todo entry.
 */
@Serializable
data class TodoItem(
    val id: String,
    val content: String,
    val status: String,
)
