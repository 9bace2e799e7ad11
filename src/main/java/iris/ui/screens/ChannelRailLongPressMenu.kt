package iris.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the shared menu flag, so calling it again keeps the menu open.
 */
private class ChannelRailLongPressMenu(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
