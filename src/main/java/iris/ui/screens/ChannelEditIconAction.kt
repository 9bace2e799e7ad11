/*
 * Binds one channel to the edit-icon callback, and invoking the object or invokeEditIcon calls
 * that callback with the channel.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

/** Per-row edit-icon dispatcher. */
internal class ChannelEditIconAction(
    private val onEditIcon: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        invokeEditIcon()
    }

    fun invokeEditIcon() {
        onEditIcon(ch)
    }
}
