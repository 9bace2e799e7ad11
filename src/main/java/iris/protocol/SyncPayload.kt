package iris.protocol

import kotlinx.serialization.Serializable

/**
 * Sync 消息的载荷, 只携带 cursor.
 */
@Serializable
data class SyncPayload(val cursor: Long)
