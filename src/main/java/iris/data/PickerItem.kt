package iris.data

import iris.protocol.PickerChoice
import kotlinx.serialization.Serializable

/**
 * A picker card rendered inline in the chat. [selected] is null until a choice is made.
 */
@Serializable
data class PickerItem(
    override val id: String,
    val title: String,
    val choices: List<PickerChoice> = emptyList(),
    val ts: Long = 0L,
    val selected: String? = null,
) : ChatItem
