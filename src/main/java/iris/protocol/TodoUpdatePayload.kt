package iris.protocol

import kotlinx.serialization.Serializable

/**
 * TODO 列表更新消息的载荷, 携带完整 TODO 列表.
 */
@Serializable
data class TodoUpdatePayload(val todos: List<TodoItem> = emptyList())
