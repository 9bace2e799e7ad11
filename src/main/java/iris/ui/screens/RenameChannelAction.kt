/*
 * Wraps the rename callback and one channel as an action taking no arguments.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class RenameChannelAction(
    private val onRename: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onRename(ch)
}
