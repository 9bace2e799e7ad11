/*
 * Action that writes false into the shared menu-open Compose state when invoked.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState

internal class SetMenuOpenFalse(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
