/*
 * Serializes a list of slash commands, and decodes a missing commands field as an empty list.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CommandsCatalogPayload(val commands: List<SlashCommand> = emptyList())
