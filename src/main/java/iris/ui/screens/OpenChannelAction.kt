/*
 * No-argument action that hands its captured channel to the open callback.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class OpenChannelAction(
    private val onOpen: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onOpen(ch)
}
