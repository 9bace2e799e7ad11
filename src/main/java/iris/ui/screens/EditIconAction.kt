/*
 * Zero-argument action that calls the icon-edit callback with the channel fixed at construction.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class EditIconAction(
    private val onEditIcon: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onEditIcon(ch)
}
