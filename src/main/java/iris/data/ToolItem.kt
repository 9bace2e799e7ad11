/*
 * Holds one tool call as a serializable chat item, with its arguments kept as raw JSON and its
 * completion status.
 */
package iris.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Fields with defaults may be missing from decoded JSON, so a new item starts as not done but ok.
 */
@Serializable
data class ToolItem(
    override val id: String,
    val index: Int,
    val name: String,
    val preview: String? = null,
    val args: JsonElement? = null,
    val emoji: String? = null,
    val note: String? = null,
    val done: Boolean = false,
    val ok: Boolean = true,
    val duration: Double? = null,
    val outputPreview: String? = null,
    val anchorId: String? = null
) : ChatItem
