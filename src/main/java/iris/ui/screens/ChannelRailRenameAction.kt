package iris.ui.screens

import iris.protocol.ChannelInfo

/**
 * Holds the channel given at construction, so the rename always targets that channel.
 */
private class ChannelRailRenameAction(
    private val onRename: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onRename(ch)
}
