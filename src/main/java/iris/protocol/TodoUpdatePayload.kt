package iris.protocol

import kotlinx.serialization.Serializable

/**
 * Payload of a todo list update, carrying the full todo list.
 */
@Serializable
data class TodoUpdatePayload(val todos: List<TodoItem> = emptyList())
