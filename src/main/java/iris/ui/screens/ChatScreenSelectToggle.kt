/*
 * Wraps a chat item as a no-argument callback that toggles its id in the shared selection state.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem
import iris.data.MessageItem

internal class ChatScreenSelectToggle(private val selectable: Boolean,
  private val item: ChatItem,
  private val selectedIds: MutableState<Set<String>>,
  private val selectionMode: MutableState<Boolean>): () -> Unit
{
  // When selectable is false nothing runs, so the MessageItem cast happens only for selectable
  // items.
  override  fun invoke(){if(selectable)
    toggleSelect(selectedIds, selectionMode, (item as MessageItem).id)
  }
}
