package iris.protocol

import kotlinx.serialization.Serializable

/**
 * Payload of a sync message; carries only the cursor.
 */
@Serializable
data class SyncPayload(val cursor: Long)
