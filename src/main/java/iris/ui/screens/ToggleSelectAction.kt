/*
 * Click callback that calls toggleSelect with the message id only when the item is selectable and
 * selection mode is already on. Otherwise it does nothing.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem
import iris.data.MessageItem

private class ToggleSelectAction(
    private val selectable: Boolean,
    private val item: ChatItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (selectable) {
            // The cast runs only after both checks pass, so a non-MessageItem throws only when it
            // is selectable and selection mode is on.
            if (selectionMode.value) toggleSelect(selectedIds, selectionMode, (item as MessageItem).id)
        }
    }
}
