/*
 * Describes one chat channel as a kotlinx.serialization record, mapping three properties to
 * snake_case wire keys.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except chatId and name has a default, so input lacking those other keys still
 * decodes.
 */
@Serializable
data class ChannelInfo(
    @SerialName("chat_id")
    val chatId: String,
    val name: String,
    val kind: String = "channel",
    @SerialName("is_default")
    val isDefault: Boolean = false,
    @SerialName("parent_chat_id")
    val parentChatId: String? = null,
    val archived: Boolean = false,
    val created: Double = 0.0,
    val auto: Boolean = false,
    val favorite: Boolean = false,
    val icon: String? = null,
    val color: String? = null,
    val automation: Boolean = false,
)
