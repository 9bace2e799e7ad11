package iris.ui.screens

import iris.protocol.ChannelInfo

/**
 * Every call passes the same channel, and onToggleFavorite decides the new state.
 */
private class ChannelRailToggleFavoriteAction(
    private val onToggleFavorite: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(ch)
}
