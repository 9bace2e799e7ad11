/*
 * Holds an error code and message, and both fields are required when decoding.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val code: String,
    val message: String
)
