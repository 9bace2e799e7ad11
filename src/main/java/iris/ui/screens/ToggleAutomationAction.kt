/*
 * Action without arguments that passes its stored channel to the automation-toggle callback.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ToggleAutomationAction(
    private val onToggleAutomation: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() = onToggleAutomation(ch)
}
