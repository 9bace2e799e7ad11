package iris.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * tool_start payload: [index] is the tool index, [name] the tool name.
 *
 * [args] kept as raw [JsonElement].
 */
@Serializable
data class ToolStartPayload(
    val index: Int,
    val name: String,
    val preview: String? = null,
    val args: JsonElement? = null,
    val emoji: String? = null,
)
