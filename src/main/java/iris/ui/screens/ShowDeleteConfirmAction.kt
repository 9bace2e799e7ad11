/*
 * Menu callback that makes the item's message the only selected id, then sets
 * deleteConfirmFromMenu and showDeleteConfirm to true, in that order.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem
import iris.data.MessageItem

private class ShowDeleteConfirmAction(
    private val item: ChatItem,
    private val selectedIds: MutableState<Set<String>>,
    private val deleteConfirmFromMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any earlier selection rather than adding to it. For example, {a, b}
        // becomes {c}. The cast throws for a non-message item.
        selectedIds.value = setOf((item as MessageItem).id)
        deleteConfirmFromMenu.value = true
        showDeleteConfirm.value = true
    }
}
