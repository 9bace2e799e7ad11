/*
 * Serializable record of a finished tool call; fields with defaults may be absent from input, and
 * outputPreview uses the key output_preview.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolEndPayload(
    val index: Int,
    val name: String,
    val ok: Boolean = true,
    val duration: Double? = null,
    @SerialName("output_preview") val outputPreview: String? = null,
)
