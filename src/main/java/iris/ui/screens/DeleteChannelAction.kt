/*
 * Zero-argument action that calls the delete callback with its one captured channel.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class DeleteChannelAction(
    private val onDelete: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onDelete(ch)
}
