/*
 * Wraps a chat item as a no-argument callback that asks the controller to resend it by id.
 */
package iris.ui.screens

import iris.data.ChatItem
import iris.data.MessageItem
import iris.state.IrisController

internal class ChatScreenRetry(private val controller: IrisController,
  private val item: ChatItem): () -> Unit
{
  override  fun invoke(){
    // Throws ClassCastException unless item is a MessageItem.
    controller.retrySend((item as MessageItem).id)
  }
}
