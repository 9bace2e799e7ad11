package iris.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only clears the flag, so closing a menu that is already closed changes nothing.
 */
private class ChannelRailMenuClose(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
