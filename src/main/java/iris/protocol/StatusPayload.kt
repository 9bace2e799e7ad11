/*
 * Serializable payload that holds one required state string and has no default value.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StatusPayload(val state: String)
