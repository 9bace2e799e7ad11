package iris.protocol

import kotlinx.serialization.Serializable

/**
 * 单个 TODO 任务条目.
 */
@Serializable
data class TodoItem(
    val id: String,
    val content: String,
    val status: String,
)
