package iris.ui.screens

import iris.protocol.ChannelInfo

/**
 * Binds one channel to onOpen so the click target takes no arguments.
 */
private class ChannelRailOpenAction(
    private val onOpen: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onOpen(ch)
}
