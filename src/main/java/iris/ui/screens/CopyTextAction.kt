/*
 * Wraps a chat item as a no-argument callback that passes its message text, with the clipboard and
 * toast state, to copyText.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import iris.data.ChatItem
import iris.data.MessageItem

private class CopyTextAction(
    private val item: ChatItem,
    private val clipboard: ClipboardManager,
    private val toastMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The item must be a MessageItem, or the cast throws ClassCastException.
        copyText(clipboard, toastMessage, (item as MessageItem).text)
    }
}
