/*
 * Action that sets the shared menu-open state to true, exactly as SetMenuOpenTrue does.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState

internal class SetMenuOpenOnRightClick(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
