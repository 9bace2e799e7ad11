package iris.ui.screens

import iris.data.ChatItem

/**
 * An entry in the chat list: either a day marker or a message.
 */
internal sealed interface ChatRow {
    val key: String

    data class Day(val day: String, val label: String) : ChatRow {
        /**
         * Prefixed so a day key differs from any message id lacking "day_".
         */
        override val key: String
            get() = "day_$day"
    }

    data class Item(val item: ChatItem) : ChatRow {
        override val key: String
            get() = item.id
    }
}
