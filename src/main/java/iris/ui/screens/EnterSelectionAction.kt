/*
 * Wraps a chat item as a no-argument callback that passes its message id, with both selection
 * states, to enterSelection.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem
import iris.data.MessageItem

private class EnterSelectionAction(
    private val item: ChatItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless the item is a MessageItem.
        enterSelection(selectionMode, selectedIds, (item as MessageItem).id)
    }
}
