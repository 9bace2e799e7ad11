/*
 * Binds one channel to the automation-toggle callback as a no-argument function.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

/** Per-row automation toggle dispatcher. */
internal class ChannelToggleAutomationAction(
    private val onToggleAutomation: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    /**
     * Calling the object runs invokeToggleAutomation, so both paths pass the stored channel to the
     * callback.
     */
    override fun invoke() {
        invokeToggleAutomation()
    }

    fun invokeToggleAutomation() {
        onToggleAutomation(ch)
    }
}
