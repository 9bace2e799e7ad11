/*
 * Suspends in a coroutine until the drawer's open animation completes.
 */
package iris.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState){
  drawerState.open()
}
