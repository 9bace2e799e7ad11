/*
 * Serializable payload that holds one required Long cursor and has no default value.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncDonePayload(val cursor: Long)
