/*
 * Action without arguments that passes its stored channel to the favorite-toggle callback.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(ch)
}
