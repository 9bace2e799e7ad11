package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A slash command. Only `name` is required; `description`, `argsHint` and `category` default to
 * an empty string and `aliases` defaults to an empty list when the field is omitted.
 *
 * `argsHint` maps the snake_case `args_hint` wire key to a camelCase property via `@SerialName`.
 */
@Serializable
data class SlashCommand(
    val name: String,
    val description: String = "",
    @SerialName("args_hint") val argsHint: String = "",
    val category: String = "",
    val aliases: List<String> = emptyList(),
)
