package iris.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Matches the long-press action, so both gestures only set the flag to true.
 */
private class ChannelRailRightClickMenu(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
